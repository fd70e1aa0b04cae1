/*
 * Wraps one JMS queue connection to an MQ queue manager over client TCP/IP and caches one session
 * per queue name for sending and a separate one for receiving. Each send or receive first calls
 * conn() when the connected flag is false. It then reuses the cached MQQueueSession for that
 * queue, or builds one with createSender or createReceiver. The transacted flag takes effect only
 * when a queue's session is first created, and commit and rollback act on that cached session.
 * destroy() closes every cached session and the connection and clears the flag, so the next call
 * reconnects; the connection's exception listener also calls it.
 */
package com.tallevia.angel.mq;

import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;


public class MQManager {
	/**
	 * Connection defaults; conn() copies these into the factory, so changing them through the
	 * setters takes effect only at the next conn().
	 */
	private String server = "10.6.36.146";
	private String channel = "CHAN1";
	private int port = 1418;
	private String queueManager = "QMT3PEK";
	private int ccsid = 1381;
	private int queueReceiveWait = 10;
	
    private String sendEncoding = "UTF-8";
    /**
     * The queue encoding, CCSID and target client are applied to every MQQueue that createReceiver
     * and createSender build.
     */
    private int queueEncoding = 546;
    private int queueTargetClient = com.ibm.mq.jms.JMSC.MQJMS_CLIENT_NONJMS_MQ;
    private int queueCcsid = 1200;
    
    private long maxMessageLength = 4194304;
    
    /**
     * Set true only at the end of conn() after the connection starts, and set false by destroy();
     * each send and receive reconnects while it is false.
     */
    private boolean connected = false;
	private MQQueueConnectionFactory factory;
	private QueueConnection connection;
	/**
	 * Raw maps from queue name to MQQueueSession; a name can have one receiving and one sending
	 * entry at the same time.
	 */
	private HashMap qSessionReceiverMap = new HashMap();
	private HashMap qSessionSenderMap = new HashMap();
	
	public MQManager() {
		factory = new MQQueueConnectionFactory();
	}
	
	/**
	 * Calling destroy() first means a reconnect closes the earlier sessions and connection before
	 * replacing them. If creating or starting the connection throws, connected stays false and the
	 * next call tries again.
	 */
	public void conn() throws Exception {
		destroy();
		factory.setQueueManager(getQueueManager());
		factory.setCCSID(getCcsid());
		factory.setChannel(getChannel());
		factory.setHostName(getServer());
		factory.setPort(getPort());
		factory.setTransportType(com.ibm.mq.jms.JMSC.MQJMS_TP_CLIENT_MQ_TCPIP);
		
		connection = factory.createQueueConnection();
		// The listener is invoked by the provider when the connection fails; tearing everything
		// down makes the next send or receive rebuild the connection and sessions.
		connection.setExceptionListener(new ExceptionListener(){

			@Override
			public void onException(JMSException exception) {
				destroy();
			}
		});
		connection.start();
		connected = true;
	}
	
	public boolean sendString(String sendQueue, String message) throws Exception {
		return sendMQMessage(sendQueue, message, false);
	}
	
	public boolean sendStringTrans(String sendQueue, String message) throws Exception {
		return sendMQMessage(sendQueue, message, true);
	}
	
	public boolean sendBytes(String sendQueue, byte[] bytes) throws Exception {
		return sendMQBytes(sendQueue, bytes, false);
	}

	public boolean sendBytesTrans(String sendQueue, byte[] bytes) throws Exception {
		return sendMQBytes(sendQueue, bytes, true);
	}
	
	/**
	 * Does nothing when no session is cached for that name and direction. Under JMS, commit on a
	 * session created non-transacted throws IllegalStateException, so isSend must match the
	 * direction that created the session.
	 */
	public void	commit(String QName, boolean isSend) throws Exception {
		if (isSend) {
			if (qSessionSenderMap.containsKey(QName)) {
				((MQQueueSession)qSessionSenderMap.get(QName)).getSession().commit();
			}
		} else {
			if (qSessionReceiverMap.containsKey(QName)) {
				((MQQueueSession)qSessionReceiverMap.get(QName)).getSession().commit();
			}
		}
	}
	
	public void	rollback(String QName, boolean isSend) throws Exception {
		if (isSend) {
			if (qSessionSenderMap.containsKey(QName)) {
				((MQQueueSession)qSessionSenderMap.get(QName)).getSession().rollback();
			}
		} else {
			if (qSessionReceiverMap.containsKey(QName)) {
				((MQQueueSession)qSessionReceiverMap.get(QName)).getSession().rollback();
			}
		}
	}
	
	public String rcvStringTrans(String rcvQueue) throws Exception {
		return getMQMessage(rcvQueue, true);
	}
	
	public String rcvString(String rcvQueue) throws Exception {
		return getMQMessage(rcvQueue, false);
	}
	
	public byte[] rcvBytesTrans(String rcvQueue) throws Exception {
		return getMQBytes(rcvQueue, true);
	}
	
	public byte[] rcvBytes(String rcvQueue) throws Exception {
		return getMQBytes(rcvQueue, false);
	}
	
	
    /**
     * Closes the receiver or sender of each entry before its session. The first failure stops the
     * loop, but the map is still cleared, so later entries are dropped without an individual
     * close; closing the connection in destroy() closes their sessions.
     */
    private void closeSession(HashMap map) {
		Map.Entry entry;
		MQQueueSession qs;		
		try{
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				entry = (Map.Entry)it.next();
				qs = (MQQueueSession)entry.getValue();
				if (qs.getReceiver() != null) {
					qs.getReceiver().close();
				}
				if (qs.getSender() != null) {
					qs.getSender().close();
				}
				qs.getSession().close();
			}
			map.clear();
		}catch(Throwable ex){
		    if(map!=null){
		        map.clear();
		    }
		}
	}

	/**
	 * Sessions are closed before the connection. Errors are printed rather than thrown, so conn()
	 * and the exception listener can call this safely even before any connection exists.
	 */
	public void destroy() {
		connected = false;
		try {
			closeSession(qSessionReceiverMap);
			closeSession(qSessionSenderMap);
			if (connection != null) {
				connection.stop();
				connection.close();
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null only when no connection has been created. With a transacted session, JMS
	 * ignores AUTO_ACKNOWLEDGE and receipt is settled by commit or rollback.
	 */
	private QueueReceiver createReceiver(String queue, boolean transact) throws JMSException {
		if (connection == null) return null;
		
		QueueSession session = connection.createQueueSession(transact, javax.jms.Session.AUTO_ACKNOWLEDGE);
		QueueReceiver qr;
		try {
			MQQueue queue_ = (MQQueue)session.createQueue(queue);
			queue_.setEncoding(getQueueEncoding());
			queue_.setCCSID(getQueueCcsid());
			queue_.setTargetClient(getQueueTargetClient());
			qr = session.createReceiver(queue_);
		} catch (JMSException ex) {
			// The session is not cached, so it is closed here.
			session.close();
			throw ex;
		}
		MQQueueSession mqSession = new MQQueueSession(); 
		mqSession.setSession(session);
		mqSession.setReceiver(qr);
		// The receiver is cached under the queue name, so later receives on that name reuse it.
		qSessionReceiverMap.put(queue, mqSession);
		
		return qr;
	}
	
    /**
     * Builds one text message and one bytes message per session and reuses them for every send on
     * that queue. Messages are sent persistent.
     */
    private MQQueueSession createSender(String queue, boolean transact) throws JMSException {
		if (connection == null) return null;
		
		QueueSession session = connection.createQueueSession(transact, javax.jms.Session.AUTO_ACKNOWLEDGE);
		TextMessage txtMessage;
		BytesMessage bytesMessage;
		QueueSender qs;
		try {
			txtMessage = session.createTextMessage();
			bytesMessage = session.createBytesMessage();
			MQQueue queue_ = (MQQueue)session.createQueue(queue);
			queue_.setEncoding(getQueueEncoding());
			queue_.setCCSID(getQueueCcsid());
			queue_.setTargetClient(getQueueTargetClient());
			qs = session.createSender(queue_);		
			qs.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
		} catch (JMSException ex) {
			session.close();
			throw ex;
		}
		MQQueueSession mqSession = new MQQueueSession(); 
		mqSession.setSession(session);
		mqSession.setSender(qs);
		mqSession.setTxtMessage(txtMessage);
		mqSession.setBytesMessage(bytesMessage);		
		qSessionSenderMap.put(queue, mqSession);
		
		return mqSession;
	}
    
    private boolean sendMQBytes(String sendQueue, byte[] message, boolean transact) throws Exception{
    	// A null or empty payload returns true without connecting or sending anything.
    	if (message == null || message.length == 0) return true;
    	if (!connected) conn();
    	
    	MQQueueSession qSession = null;
    	
    	// A cached sender is reused even when transact differs from the mode it was created with.
    	if (qSessionSenderMap.containsKey(sendQueue)) {
    		qSession = (MQQueueSession)qSessionSenderMap.get(sendQueue);
    	} else {
    		qSession = createSender(sendQueue, transact);
    	}
    	if (qSession != null) {
    		BytesMessage bytesMessage = qSession.getBytesMessage();
    		// Bytes written to a BytesMessage append, and a failed send skips the clearBody below,
    		// so the reused message is cleared before each write.
    		bytesMessage.clearBody();
    		bytesMessage.writeBytes(message);
    		QueueSender qs = qSession.getSender();
    		qs.send(bytesMessage);
    		bytesMessage.clearBody();
    		return true;
    	} else {
    		return false;
    	}     	
    }
	
    private boolean sendMQMessage(String sendQueue, String message, boolean transact) throws Exception{
    	if (message == null || message.length() == 0) return true;
    	if (!connected) conn();
    	
    	MQQueueSession qSession = null;
    	
    	if (qSessionSenderMap.containsKey(sendQueue)) {
    		qSession = (MQQueueSession)qSessionSenderMap.get(sendQueue);
    	} else {
    		qSession = createSender(sendQueue, transact);
    	}
    	if (qSession != null) {
    		TextMessage textMessage = qSession.getTxtMessage();
    		textMessage.setText(message);
    		QueueSender qs = qSession.getSender();
    		qs.send(textMessage);
    		textMessage.clearBody();
    		return true;
    	} else {
    		return false;
    	}     	
    }
    
    /**
     * receiveNoWait returns immediately, so an empty queue yields null, as does a missing
     * receiver. For example, a text message "abc" with sendEncoding UTF-8 comes back as 3 bytes.
     */
    private byte[] getMQBytes(String rcvQueue, boolean transact) throws Exception{
		if (!connected) conn();
		
		QueueReceiver qr = null;
		
		if (qSessionReceiverMap.containsKey(rcvQueue)) {
			qr = ((MQQueueSession)qSessionReceiverMap.get(rcvQueue)).getReceiver();
		} else {
			qr = createReceiver(rcvQueue, transact);
		}
		
		if (qr != null) {
			Message msg = qr.receiveNoWait();
			if (msg != null) {
				// A text body is encoded with sendEncoding, as getMQMessage decodes bytes with it.
				if (msg instanceof TextMessage) return ((TextMessage)msg).getText().getBytes(getSendEncoding());
		        // Any type other than text or bytes fails this cast. The body length is narrowed to int.
		        byte[] bytes = new byte[(int) ((BytesMessage) msg).getBodyLength()];
		        ((BytesMessage) msg).readBytes(bytes, bytes.length);
				return bytes;
			}
		}
		return null;
    }
    
    /**
     * Returns the text of a text message, or decodes a bytes body with sendEncoding. Any other
     * message type is still taken from the queue and yields null. An empty queue also yields null.
     */
    private String getMQMessage(String rcvQueue, boolean transact) throws Exception{
		if (!connected) conn();
		
		String ret = null;
		QueueReceiver qr = null;
		
		if (qSessionReceiverMap.containsKey(rcvQueue)) {
			qr = ((MQQueueSession)qSessionReceiverMap.get(rcvQueue)).getReceiver();
		} else {
			qr = createReceiver(rcvQueue, transact);
		}
		
		if (qr != null) {
			Message msg = qr.receiveNoWait();
			if (msg != null) {
				if (msg instanceof TextMessage) {
					ret = ((TextMessage)msg).getText();
				} else 	if (msg instanceof BytesMessage){
			        // The body length is narrowed to int before the buffer is allocated.
			        byte[] bytes = new byte[(int) ((BytesMessage) msg).getBodyLength()];
			        ((BytesMessage) msg).readBytes(bytes, bytes.length);
			        ret = new String(bytes, getSendEncoding());
				}
			}
		}
		return ret;
    }

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public String getQueueManager() {
		return queueManager;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public int getCcsid() {
		return ccsid;
	}

    public void setQueueEncoding(int queueEncoding) {
		this.queueEncoding = queueEncoding;
	}

	public int getQueueEncoding() {
		return queueEncoding;
	}

	public void setQueueTargetClient(int queueTargetClient) {
		this.queueTargetClient = queueTargetClient;
	}

	public int getQueueTargetClient() {
		return queueTargetClient;
	}

	public void setQueueCcsid(int queueCcsid) {
		this.queueCcsid = queueCcsid;
	}

	public int getQueueCcsid() {
		return queueCcsid;
	}

	public void setSendEncoding(String sendEncoding) {
		this.sendEncoding = sendEncoding;
	}

	public String getSendEncoding() {
		return sendEncoding;
	}

	/**
	 * Setting false forces a full reconnect on the next call. Setting true makes later calls skip
	 * conn(), and they then use whatever connection is present.
	 */
	public synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public int getQueueReceiveWait() {
		return queueReceiveWait;
	}

	public void setQueueReceiveWait(int queueReceiveWait) {
		this.queueReceiveWait = queueReceiveWait;
	}

	public long getMaxMessageLength() {
		return maxMessageLength;
	}

	public void setMaxMessageLength(long maxMessageLength) {
		this.maxMessageLength = maxMessageLength;
	}	
}
