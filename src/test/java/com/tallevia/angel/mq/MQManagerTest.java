/*
 * Runs MQManager end to end against in-process ActiveMQ brokers: one on port 1418, shared by the
 * class, and a private one on 1419 that one test stops and restarts. Each test builds its own
 * MQManager for localhost and uses its own queue names, so messages left by one test never reach
 * another on the shared broker. The tests cover plain and transacted strings and bytes, the send
 * encoding, a full queue and reconnection.
 */
package com.tallevia.angel.mq;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jms.JMSException;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs MQManager and the sample program against the stand-in queue manager, an ActiveMQ broker on
 * localhost at port 1418, MQManager's default.
 */
public class MQManagerTest {
	private static BrokerService broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = startBroker(1418);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	private static BrokerService startBroker(int port) throws Exception {
		BrokerService b = new BrokerService();
		// The port is in the name so the 1418 and 1419 brokers, which run at once in this JVM, get
		// different names.
		b.setBrokerName("standin" + port);
		// Nothing survives a stop, so a restarted broker starts with empty queues.
		b.setPersistent(false);
		b.setUseJmx(false);
		// Queue FULL refuses sends once it holds 1 KB, as a full queue does.
		PolicyEntry full = new PolicyEntry();
		full.setMemoryLimit(1024);
		b.setDestinationPolicy(new PolicyMap());
		b.getDestinationPolicy().put(new ActiveMQQueue("FULL"), full);
		// Without this a send to a full queue blocks under ActiveMQ's flow control, and the
		// refused send below would hang instead of throwing.
		b.getSystemUsage().setSendFailIfNoSpace(true);
		b.addConnector("tcp://localhost:" + port);
		b.start();
		b.waitUntilStarted();
		return b;
	}

	private static MQManager manager() {
		MQManager mq = new MQManager();
		mq.setServer("localhost");
		return mq;
	}

	@Test
	public void sampleProgramPrintsWhatItSent() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Set before System.out is swapped; the property stays set for later tests in this JVM.
		System.setProperty("mq.server", "localhost");
		System.setOut(new PrintStream(printed, true));
		try {
			com.tallevia.angel.mq.test.test.main(new String[0]);
		} finally {
			// Restored in finally so output from later tests is not captured if main throws.
			System.setOut(out);
		}
		// trim drops the line ending that the printed line carries.
		assertEquals("test sss", printed.toString().trim());
	}

	@Test
	public void textMessagesComeBackInOrderThenNull() throws Exception {
		MQManager mq = manager();
		// Empty and null sends report true but leave the manager unconnected, so they put nothing
		// on the queue and the first receive gives "one".
		assertTrue(mq.sendString("TEXT", ""));
		assertTrue(mq.sendString("TEXT", null));
		assertFalse(mq.isConnected());
		assertTrue(mq.sendString("TEXT", "one"));
		assertTrue(mq.sendString("TEXT", "two"));
		assertEquals("one", mq.rcvString("TEXT"));
		assertEquals("two", mq.rcvString("TEXT"));
		// An empty queue gives null at once rather than waiting.
		assertNull(mq.rcvString("TEXT"));
	}

	@Test
	public void byteMessagesKeepEachPayloadAndDecodeWithSendEncoding() throws Exception {
		MQManager mq = manager();
		mq.sendBytes("BYTES", "first payload".getBytes("UTF-8"));
		mq.sendBytes("BYTES", "2nd".getBytes("UTF-8"));
		assertArrayEquals("first payload".getBytes("UTF-8"), mq.rcvBytes("BYTES"));
		assertArrayEquals("2nd".getBytes("UTF-8"), mq.rcvBytes("BYTES"));
		// From here GBK bytes, which differ from the UTF-8 ones, must round-trip both ways:
		// rcvString decodes with GBK and sendString encodes with it.
		mq.setSendEncoding("GBK");
		mq.sendBytes("BYTES", "\u4e2d\u6587".getBytes("GBK"));
		assertEquals("\u4e2d\u6587", mq.rcvString("BYTES"));
		mq.sendString("BYTES", "\u4e2d\u6587");
		assertArrayEquals("\u4e2d\u6587".getBytes("GBK"), mq.rcvBytes("BYTES"));
		// Accepted though 2048 bytes exceed the 1 KB limit, because the queue is under its limit
		// before this send; only the next one is refused.
		mq.sendBytes("FULL", new byte[2048]);
		try {
			mq.sendBytes("FULL", new byte[] { 1 });
			fail("the full queue took the message");
		} catch (JMSException expected) {
		}
		// The refused byte was never stored, and draining the big message frees room for the next
		// send.
		assertEquals(2048, mq.rcvBytes("FULL").length);
		mq.sendBytes("FULL", new byte[] { 2 });
		assertArrayEquals(new byte[] { 2 }, mq.rcvBytes("FULL"));
	}

	@Test
	public void transactedSendsArriveOnlyOnCommit() throws Exception {
		MQManager mq = manager();
		mq.sendStringTrans("TRANS_TEXT", "dropped");
		mq.rollback("TRANS_TEXT", true);
		mq.sendStringTrans("TRANS_TEXT", "kept");
		// A plain receive must not see the uncommitted "kept".
		assertNull(mq.rcvString("TRANS_TEXT"));
		mq.commit("TRANS_TEXT", true);
		assertEquals("kept", mq.rcvString("TRANS_TEXT"));
		assertNull(mq.rcvString("TRANS_TEXT"));

		mq.sendBytesTrans("TRANS_BYTES", new byte[] { 1 });
		mq.rollback("TRANS_BYTES", true);
		mq.sendBytesTrans("TRANS_BYTES", new byte[] { 2 });
		assertNull(mq.rcvBytes("TRANS_BYTES"));
		mq.commit("TRANS_BYTES", true);
		assertArrayEquals(new byte[] { 2 }, mq.rcvBytes("TRANS_BYTES"));
		assertNull(mq.rcvBytes("TRANS_BYTES"));
	}

	@Test
	public void transactedReceiveComesBackOnRollbackAndGoesOnCommit() throws Exception {
		MQManager mq = manager();
		// Neither call is expected to throw on a queue that has no transacted session.
		mq.commit("NO_SESSION", true);
		mq.rollback("NO_SESSION", false);
		mq.sendString("TRANS_RCV", "once");
		assertEquals("once", mq.rcvStringTrans("TRANS_RCV"));
		// The rolled-back message is at once receivable again, as the factory sets a redelivery
		// delay of 0.
		mq.rollback("TRANS_RCV", false);
		assertEquals("once", mq.rcvStringTrans("TRANS_RCV"));
		mq.commit("TRANS_RCV", false);
		// A new connection sees the queue as the queue manager holds it.
		mq.destroy();
		// After destroy, a fresh connection finds the queue empty, so the commit really removed
		// the message.
		assertNull(mq.rcvStringTrans("TRANS_RCV"));
	}

	@Test
	public void reconnectsAfterDestroyAndAfterConnectionFailure() throws Exception {
		// A private broker, so stopping it leaves the shared one serving the other tests.
		BrokerService own = startBroker(1419);
		MQManager mq = manager();
		mq.setPort(1419);
		mq.sendString("LIFE", "before");
		mq.destroy();
		assertFalse(mq.isConnected());
		mq.sendString("LIFE", "after destroy");
		assertTrue(mq.isConnected());
		assertEquals("before", mq.rcvString("LIFE"));

		own.stop();
		own.waitUntilStopped();
		// Polls up to 50 times 100 ms, 5 s in all, for the manager to notice the broken
		// connection.
		for (int i = 0; i < 50 && mq.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(mq.isConnected());
		// Non-persistent, so "after destroy", sent but never received, is gone, and the next
		// receive gives "after failure".
		own = startBroker(1419);
		try {
			mq.sendString("LIFE", "after failure");
			assertTrue(mq.isConnected());
			assertEquals("after failure", mq.rcvString("LIFE"));
		} finally {
			own.stop();
		}
	}
}
