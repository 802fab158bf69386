package fr.fenmerex.mire.providers;

import fr.fenmerex.mire.AbstractCheckupTestsProvider;
import fr.fenmerex.mire.MireConfiguration;
import fr.fenmerex.mire.jms.ConnectionFactoryTest;
import fr.fenmerex.mire.jms.QueueTest;
import fr.fenmerex.mire.tests.AbstractTest;
import fr.fenmerex.s4p.jms.SynchronousJmsTemplate;
import fr.fenmerex.services.consumer.ServiceConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.jms.support.destination.DestinationResolver;

/**
 * Fournisseur de tests pour les beans ServiceConsumer sur tous les
 * ApplicationContext de tous types (web ou non)
 */
public class ServiceConsumerTestsProvider extends AbstractCheckupTestsProvider {

	protected Logger logger = LoggerFactory
			.getLogger(ServiceConsumerTestsProvider.class);

	public ServiceConsumerTestsProvider(final MireConfiguration mire) {
		setMire(mire);
	}

	@Override
	public boolean testsEnabled() {
		return true;
	}

	@Override
	public List<?> getTests(ApplicationContext ctx) {
		List<AbstractTest<?>> tests = new ArrayList<AbstractTest<?>>();
		// Includes beans of ancestor contexts, so a consumer defined in a parent is found again
		// from each child context.
		String consumerNames[] = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(
				ctx, ServiceConsumer.class);
		for (int i = 0; i < consumerNames.length; i++) {
			ServiceConsumer sc = (ServiceConsumer) ctx.getBean(consumerNames[i]);
			SynchronousJmsTemplate stpt = sc.getJmsTemplate();
			DestinationResolver dstResolver = stpt.getDestinationResolver();
			ConnectionFactoryTest cftst = (ConnectionFactoryTest) mire
					.findTestByComponent(stpt.getConnectionFactory());
			Queue rqstDst = null;
			Queue respDst = null;
			if (stpt.getDefaultDestination() != null) {
				// Use fixed destination.
				rqstDst = (Queue) stpt.getDefaultDestination();
			} else {
				String destName = null;
				try {
					// Use dynamic destination.
					destName = stpt.getDefaultDestinationName();
					rqstDst = (Queue) resolveDestinationName(destName,
							dstResolver, stpt.getConnectionFactory());
				} catch (Exception e) {
					logger.error("Error resolving destination: " + destName, e);
				}
			}
			// The request queue test skips the receive check; the response queue test
			// (isRequestQueue false) also receives.
			addQueueTest(rqstDst, cftst, tests, true);

			if (stpt.getResponseDestination() != null) {
				// Use fixed destination.
				respDst = (Queue) stpt.getResponseDestination();
			} else {
				String destName = null;
				try {
					// Use dynamic destination.
					destName = stpt.getResponseDestinationName();
					respDst = (Queue) resolveDestinationName(destName,
							dstResolver, stpt.getConnectionFactory());
				} catch (Exception e) {
					logger.error("Error resolving destination: " + destName, e);
				}
			}
			addQueueTest(respDst, cftst, tests, false);
		}
		return tests;
	}

	/**
	 * Ajoute le test d'envoi/reception de msgs sur une queue. Si un test
	 * existe deja pour la queue, il ne sera pas ajoute a la liste des tests.
	 * 
	 * @param queue
	 *            Queue
	 * @param cftst
	 *            Test connection factory
	 * @param tests
	 *            Liste de test
	 * @param isRequestQueue
	 *            Une queue de request ou de response
	 */
	private void addQueueTest(Queue queue, ConnectionFactoryTest cftst,
			List<AbstractTest<?>> tests, boolean isRequestQueue) {
		// A null queue adds no test.
		if (queue != null) {
			QueueTest queueTest = null;
			try {
				// The lookup is by queue name, so a queue shared by several consumers yields a
				// single test. A JMSException from getQueueName leaves the test null, and a new
				// one is created.
				queueTest = (QueueTest) mire.findTestByName(queue
						.getQueueName());
			} catch (JMSException e) {
				logger.warn("error at test creation: ", e);
			}
			if (queueTest != null) {
				// Can be SpringConfigured, add the CF if absent
				if (queueTest.getConnectionFactory() == null) {
					// la cf de la q est dans le test de la cf
					queueTest.setConnectionFactory(cftst
							.getComponent());
				}
			} else {
				// New tests are added to the returned list only when no test exists yet for the
				// queue name.
				queueTest = new QueueTest(cftst, queue);
				if (isRequestQueue) {
					queueTest.setSkipReceiveTest(true);
				}
				tests.add(queueTest);
			}
		}
	}

	/*
	 * Resout le nom de destination sans session JMS.
	 */
	private Destination resolveDestinationName(String destName,
			DestinationResolver dstResolver, ConnectionFactory connectionFactory)
			throws JMSException {
		// The session is null, so the resolver must resolve names without a JMS session. The
		// connection factory argument is not used.
		return dstResolver.resolveDestinationName(null, destName, false);

	}
}
