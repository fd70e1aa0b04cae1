/*
 * Stand-in for IBM MQ's MQQueue, because no IBM MQ queue manager can run on this machine: an
 * ActiveMQ queue that keeps the encoding, CCSID and target client it is given. ActiveMQ carries
 * message bodies as they are, so these settings change nothing on the wire.
 */
package com.ibm.mq.jms;

import org.apache.activemq.command.ActiveMQQueue;

public class MQQueue extends ActiveMQQueue {
	private int encoding;
	private int ccsid;
	private int targetClient;

	public MQQueue(String name) {
		super(name);
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	public void setCCSID(int ccsid) {
		this.ccsid = ccsid;
	}

	/**
	 * IBM MQ sends to target client 1 with no JMS header; here the value is only stored and never
	 * read.
	 */
	public void setTargetClient(int targetClient) {
		this.targetClient = targetClient;
	}
}
