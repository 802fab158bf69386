package fr.fenmerex.mire.jms;

import fr.fenmerex.mire.tests.AbstractTest;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Checkup tests for JMS Queues.
 * <p>
 * If the queue is used for sending messages from an external source,
 * the queue should contain only control messages which should be permanently consumed
 * or an alternate technique should be programmed for the checkup test.
 * <p>
 * You control can be parameterised for the whole technical chain including scheduled jobs, application
 * and destination or to control the answer path should also be programmed.
 */
public class QueueTest extends AbstractTest<String> {

	/** The logger. */
	private static Logger logger = LoggerFactory.getLogger(QueueTest.class);

	/**
	 * This property name and value must match MIRE_MSG_SELECTOR_EXP. If one changes without the
	 * other, the selective receive no longer matches messages marked by MarkMsgPProcessor.
	 */
	private static final String MIRE_MSG_SELECTOR = "mireChkp";

	private static final String MIRE_MSG_SELECTOR_VALUE = "t";

	private static final String MIRE_MSG_SELECTOR_EXP = "mireChkp='t'";

	/** The test message body. */
	private static final String MIRE_TEST_MSG = "Mire checkup test ....";

	private ConnectionFactory connectionFactory;

	private PlatformTransactionManager txManager;

	private Queue queue;

	/** Value true if the test comes from the configuraiton file (Spring application context) */
	private boolean springConfigured = false;

	/**
	 * When true, no receive is attempted and the status depends only on sendOk.
	 */
	private boolean skipReceiveTest = false;

	/**
	 * Instantiates a new queue checkup tester for spring configuration file.
	 */
	public QueueTest() {
		setComponentType("JmsQueue");
	}

	/**
	 * Instantiates a new queue checkup tester.
	 * 
	 * @param cft
	 *            the connection factory test for the destination to test.
	 * @param queue
	 *            the queue to test
	 */
	public QueueTest(ConnectionFactoryTest cft, Queue queue) {
		// getQueueName throws the checked JMSException, so it is rethrown unchecked to keep the
		// constructor signature free of it.
		try {
			this.queue = queue;
			setComponentName(queue.getQueueName());
			setComponentType("JmsQueue");
			setComponent(queue.getQueueName());
			this.connectionFactory = cft.getComponent();
			this.txManager = cft.getTransactionManager();
		} catch (JMSException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * queue stays null, so check resolves the destination by this name through the template.
	 */
	public QueueTest(ConnectionFactoryTest cft, String queueName) {
		queue = null;
		setComponentName(queueName);
		setComponentType("JmsQueue");
		setComponent(queueName);
		this.connectionFactory = cft.getComponent();
		this.txManager = cft.getTransactionManager();
	}

	@Override
	protected Result check() throws Exception {
		boolean sendOk = false;
		String sendMsg = null;

		boolean receiveOk = false;
		String receiveMsg = null;

		boolean status = false;
		try {
			// ok on porte un coup au système on utilise dont un template (OO spring style => ça s'arrête à la méthode)
			JmsTemplate template = new JmsTemplate();
			
			template.setConnectionFactory(connectionFactory);
			// The receive blocks for at most 30 ms. A null return after that timeout is the
			// expected outcome.
			template.setReceiveTimeout(30);

			long t = System.currentTimeMillis();
			StringBuilder sbld = new StringBuilder();
			TransactionStatus txs = null;
			try {
				// With a transaction manager the send is rolled back, so no test message is delivered.
				if (txManager != null)
					txs = txManager.getTransaction(new DefaultTransactionDefinition());
				try {
					if (queue != null)
						template.convertAndSend(queue, MIRE_TEST_MSG, new MarkMsgPProcessor());
					else
						template.convertAndSend(getComponent(), MIRE_TEST_MSG, new MarkMsgPProcessor());
					sendOk = true;
				} catch (JmsException ex) {
					logger.debug("error sending: ", ex);
					sendMsg = ex.getMostSpecificCause().getMessage();
				} finally {
					if (txs != null)
						txManager.rollback(txs);
				}

				if (!skipReceiveTest) {
					try {				
						/**
						 * Connexion et réception de message
						 *   - s'abonne à la queue correspondant à la destination et attend le premier message :
						 *     overtimed au bout de 30 ms, le message est déserialisé en Objet
						 *   - extrait le contenu à partir de la selection et le transforme en objet
						 *   - ferme la connexion
						 */
						Object receivedTestMsg = null;
						// The selector makes the receive consume only marked checkup messages, so
						// application messages are left on the queue.
						if (queue != null)
							receivedTestMsg = template.receiveSelectedAndConvert(queue, MIRE_MSG_SELECTOR_EXP);
						else
							receivedTestMsg = template.receiveSelectedAndConvert(getComponent(), MIRE_MSG_SELECTOR_EXP);

						// Due to our selector, no messages should be consumed out of mire test messages
						// Receiving null means timeout: the good case
						if (receivedTestMsg == null) {
							logger.debug("receive: timeout!");
							receiveOk = true;
						} else {
							logger.warn("message reçu .... bizarre!");
							logger.warn(
								"recivedTestMsg: " + receivedTestMsg
							);
							// A marked message that arrives also counts as success, since the
							// broker was reached either way.
							receiveOk = true;
						}
					} catch (JmsException ex) {
						logger.debug("error receiving: ", ex);
						// The most specific cause's text replaces the plain "nok" in the receive
						// line.
						receiveMsg = ex.getMostSpecificCause().getMessage();
					}

				}
			} catch (Exception ex) {
				logger.debug("error testing: ", ex);
				return Result.unhealthy(ex);
			}

			// The response time includes the receive wait, so it can be up to about 30 ms with no
			// broker delay at all.
			if (detailed)
				sbld.append("response time: " + (System.currentTimeMillis() - t) + "\n");
			
			if (!skipReceiveTest) {
				if (sendOk && receiveOk)
					status = true;
			} else {
				if (sendOk)
					status = true;
			}
			if (detailed)
				sbld.append("connection factory: ").append(connectionFactory).append("\n");
			// The send line appears when detailed output is on, or whenever the send is not ok.
			if ((detailed && sendOk) || !sendOk) {
				if (sendMsg != null)
					sbld.append("send: ").append(sendMsg).append("\n");
				else
					sbld.append("send: ").append(sendOk ? "ok" : "nok").append("\n");
			}
			
			if (!skipReceiveTest) {
				// The receive line appears when detailed output is on, or whenever the receive
				// failed. The hint follows only when send was ok and receive was not.
				if ((detailed && receiveOk) || !receiveOk) {
					if (receiveMsg != null)
						sbld.append("receive: ").append(receiveMsg);
					else
						sbld.append("receive: ").append(receiveOk ? "ok" : "nok");
					if (sendOk && !receiveOk)
						sbld.append(" (si la queue est utilisée pour l'envoie, personnalisez la conf. avec la properieté 'skipReceiveTest')");
				}
				if (sbld.length() != 0)
					sbld.append("\n");
			}

			if (status)
				return Result.healthy(sbld.toString());
			else
				return Result.unhealthy(sbld.toString());

		} catch (Exception e) {
			logger.debug("Queue checkup test with exception: ", e);
			return Result.unhealthy(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof QueueTest) {
			QueueTest tst = (QueueTest) o;
			// Tests are equal when they have the same destination name and the same connection
			// factory instance, compared by identity.
			return tst.getComponent().equals(getComponent()) && getConnectionFactory() == tst.getConnectionFactory();
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * The bean id is ignored; the component name comes from the destination name instead.
	 */
	@Override
	public void setBeanName(String name) {
		//nope pas géré
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		// Once Spring has injected the properties, the component (the queue name) also becomes the
		// component name.
		setComponentName(getComponent());
		springConfigured = true;
	}

	/**
	 * Sets the connection factory.
	 * 
	 * @param connectionFactory
	 *            the new connection factory <- injecté en spring quand par DI
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Gets the connection factory.
	 * 
	 * @return the connection factory
	 */
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;

	}

	/**
	 * Sets the transaction manager.
	 * 
	 * @param txManager
	 *            the transaction manager
	 */
	public void setTransactionManager(PlatformTransactionManager txManager) {
		this.txManager = txManager;
	}

	/**
	 * Sets true if the receive test is to be skipped.
	 * 
	 * @param skipReceiveTest
	 *            boolean
	 */
	public void setSkipReceiveTest(boolean skipReceiveTest) {
		this.skipReceiveTest = skipReceiveTest;

	}

	/**
	 * Gets value of skipReceiveTest (true if the receive test is skipped).
	 * 
	 * @return true or false
	 */
	public boolean getSkipReceiveTest() {
		return this.skipReceiveTest;

	}

	/**
	 * Set value true if the test comes form the configuration file.
	 * 
	 * @param sconfigured
	 */
	public void setSpringConfigured(boolean sconfigured) {
		springConfigured = sconfigured;
	}

	/**
	 * Check if bean is configured through Spring.
	 * 
	 * @return
	 */
	public boolean isSpringConfigured() {
		return springConfigured;
	}

	/**
	 * The message post-processor for MIRE test messages
	 */
	static class MarkMsgPProcessor implements MessagePostProcessor {

		public Message postProcessMessage(Message message) throws JMSException {
			// This marks a message with the property the checkup selector matches.
			message.setStringProperty(MIRE_MSG_SELECTOR, MIRE_MSG_SELECTOR_VALUE);
			return message;
		}

	}
}
