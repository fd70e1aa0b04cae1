/*
 * Stand-in for IBM MQ's MQQueueConnectionFactory, because no IBM MQ queue manager can run on this
 * machine: it connects through ActiveMQ over TCP to hostName:port, where standin.QueueManager (an
 * ActiveMQ broker) plays the queue manager. Queue manager, CCSID, channel and transport type are
 * kept but ActiveMQ has no use for them.
 */
package com.ibm.mq.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQQueueConnectionFactory {
	private String queueManager;
	private int ccsid;
	private String channel;
	private String hostName;
	private int port;
	private int transportType;

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public void setCCSID(int ccsid) {
		this.ccsid = ccsid;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	/**
	 * Prefetch 0 makes receiveNoWait() ask the broker, as a get with no wait does; a redelivery
	 * delay of 0 puts a rolled-back receive back on the queue at once.
	 */
	public QueueConnection createQueueConnection() throws JMSException {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://" + hostName + ":" + port
				+ "?jms.prefetchPolicy.all=0&jms.redeliveryPolicy.initialRedeliveryDelay=0");
		return (QueueConnection)wrap(factory.createQueueConnection(), QueueConnection.class);
	}

	/** Hands every call on to target, but for createQueue, which gives an MQQueue, and the sessions, wrapped too. */
	private static Object wrap(final Object target, Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("createQueue")) {
					return new MQQueue((String)args[0]);
				}
				try {
					Object ret = method.invoke(target, args);
					return method.getName().equals("createQueueSession") ? wrap(ret, QueueSession.class) : ret;
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
			}
		});
	}
}
