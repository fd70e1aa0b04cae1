/*
 * Stand-in for an IBM MQ queue manager, because none can run on this machine: a non-persistent
 * ActiveMQ broker on localhost at the port given as the argument (1418, MQManager's default, when
 * none is given), running until it is stopped.
 */
package standin;

import org.apache.activemq.broker.BrokerService;

public class QueueManager {

	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : "1418";
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		System.out.println("stand-in queue manager listening on localhost:" + port);
		broker.waitUntilStopped();
	}
}
