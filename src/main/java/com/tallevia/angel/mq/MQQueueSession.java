/*
 * Holds the JMS objects that MQManager caches for one queue and direction: the session, plus
 * either a receiver, or a sender with its reusable text and bytes messages. Members that are not
 * set stay null, which closeSession checks before closing a receiver or sender.
 */
package com.tallevia.angel.mq;

import javax.jms.BytesMessage;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class MQQueueSession {
	private QueueSession session;
	private QueueReceiver receiver;
	private QueueSender sender;
	private TextMessage txtMessage;
	private BytesMessage bytesMessage;
	
	public void setSession(QueueSession session) {
		this.session = session;
	}
	public QueueSession getSession() {
		return session;
	}
	
	public void setReceiver(QueueReceiver receiver) {
		this.receiver = receiver;
	}
	public QueueReceiver getReceiver() {
		return receiver;
	}
	
	public void setSender(QueueSender sender) {
		this.sender = sender;
	}
	public QueueSender getSender() {
		return sender;
	}
	
	public void setTxtMessage(TextMessage txtMessage) {
		this.txtMessage = txtMessage;
	}
	public TextMessage getTxtMessage() {
		return txtMessage;
	}
	
	public void setBytesMessage(BytesMessage bytesMessage) {
		this.bytesMessage = bytesMessage;
	}
	public BytesMessage getBytesMessage() {
		return bytesMessage;
	} 
}
