/*
 * Stand-in for IBM MQ's JMSC, because no IBM MQ queue manager can run on this machine: only the
 * constants that MQManager uses, with IBM's values. Built by the default profile, left out by -Pibmmq.
 */
package com.ibm.mq.jms;

public interface JMSC {
	int MQJMS_TP_CLIENT_MQ_TCPIP = 1;
	int MQJMS_CLIENT_NONJMS_MQ = 1;
}
