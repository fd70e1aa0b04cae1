/*
 * Sends one text message to a queue and reads it back without transactions, taking the server from
 * the mq.server system property. Because the receive does not wait, it may print null.
 */
package com.tallevia.angel.mq.test;

import com.tallevia.angel.mq.MQManager;

public class test {

	public static void main(String[] args) {
		MQManager mq = new MQManager();
	    mq.setServer(System.getProperty("mq.server", "10.6.36.146"));
	    mq.setChannel("CHAN1");
	    mq.setCcsid(1381);
	    mq.setQueueManager("QMT3PEK");
	    try{
	    	mq.sendString("BKO_XLJ", "test sss");
	    	String received=mq.rcvString("BKO_XLJ");
	    	System.out.println(received);
	    	
	    	mq.destroy();
	    }catch(Throwable t){
	    	System.out.println(t.getMessage());
	    }

	}

}
