/*
 * Builds JMS checks for each ServiceProvider bean in a web application context and its ancestors.
 * For each provider it takes the request destination from the listener container and the response
 * destination from the response JMS template. For each one, it either adjusts the queue test
 * already registered under that queue name or creates a new one tied to the connection-factory
 * test. A receive test runs on request queues but not on response queues, and every provider also
 * gets a listener-container test.
 */
package fr.fenmerex.mire.providers;

import fr.fenmerex.mire.AbstractCheckupTestsProvider;
import fr.fenmerex.mire.MireConfiguration;
import fr.fenmerex.mire.jms.ConnectionFactoryTest;
import fr.fenmerex.mire.jms.MsgLstrContainerTest;
import fr.fenmerex.mire.jms.QueueTest;
import fr.fenmerex.mire.tests.AbstractTest;
import fr.fenmerex.services.provider.ServiceProvider;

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
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.web.context.WebApplicationContext;

/**
 * Fournisseur de tests pour les beans ServiceProvider sur tous les
 * ApplicationContext web.
 */
public class ServiceProviderTestsProvider extends AbstractCheckupTestsProvider {

	protected Logger logger = LoggerFactory
			.getLogger(ServiceProviderTestsProvider.class);

	public ServiceProviderTestsProvider(final MireConfiguration mire) {
		setMire(mire);
	}

	@Override
	public List<?> getTests(ApplicationContext ctx) {
		// Non-web contexts yield null rather than an empty list.
		if (!(ctx instanceof WebApplicationContext)) {
			return null;
		}
		// Si la classe servicePovider n'existe pas
		try {
			// Loads the class by name through the context class loader before
			// ServiceProvider.class is used below; catching Throwable also covers linkage errors
			// such as NoClassDefFoundError, so a missing class just yields null.
			Thread.currentThread().getContextClassLoader()
					.loadClass("fr.fenmerex.services.provider.ServiceProvider");
		} catch (Throwable err) {
			return null;
		}

		List<AbstractTest<?>> tests = new ArrayList<AbstractTest<?>>();
		String providerNames[] = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(
				ctx, ServiceProvider.class);
		for (int i = 0; i < providerNames.length; i++) {
			ServiceProvider sp = (ServiceProvider) ctx.getBean(providerNames[i]);
			DestinationResolver dstResolver = sp.getMessageListenerContainer()
					.getDestinationResolver();
			DefaultMessageListenerContainer dmlc = sp
					.getMessageListenerContainer();
			// Looked up by the factory instance so that newly built queue tests are linked to the
			// existing connection-factory test.
			ConnectionFactoryTest cftst = (ConnectionFactoryTest) mire
					.findTestByComponent(dmlc.getConnectionFactory());
			// La dstination de request
			Destination rqstDst = null;
			// La destination de reponse
			Destination respDst = null;
			// A fixed destination takes precedence; the destination name is only resolved when
			// none is set.
			if (dmlc.getDestination() != null) {
				// Use fixed destination.
				rqstDst = dmlc.getDestination();
			} else {
				String destName = null;
				try {
					// Use dynamic destination.
					destName = sp.getMessageListenerContainer()
							.getDestinationName();
					// Any exception is logged and leaves rqstDst null, which skips the
					// request-queue test but still processes the response side and the container
					// test.
					rqstDst = resolveDestinationName(destName, dstResolver, sp
							.getMessageListenerContainer().getConnectionFactory());
				} catch (Exception e) {
					logger.error("Error resolving destination: " + destName, e);
				}
			}

			// try to configure it
			if (rqstDst != null) {
				Queue queue = (Queue) rqstDst;
				QueueTest qtst = null;
				try {
					// Tests are found by queue name; a JMSException from getQueueName is logged
					// and leaves qtst null, so a new test is created.
					qtst = (QueueTest) mire.findTestByName(queue
							.getQueueName());
				} catch (JMSException e) {
					logger.error("Error initialising tests:", e);
				}
				if (qtst != null) {
					// If spring config'ed, let's not change that
					if (!qtst.isSpringConfigured()) {
						// queue de request : on teste aussi la reception
						qtst.setSkipReceiveTest(false);
						// Only fills a missing connection factory and never replaces one already
						// set on the test.
						if (qtst.getConnectionFactory() == null) {
							qtst.setConnectionFactory(sp
									.getMessageListenerContainer()
									.getConnectionFactory());
						}
					}
				} else {
					// Only newly built tests go into the returned list; existing ones are already
					// known to mire and are adjusted in place.
					qtst = new QueueTest(cftst, queue);
					qtst.setSkipReceiveTest(false);
					// ne pas faire .setSpringConfigured(true)
					tests.add(qtst);
				}
			}

			// The response side mirrors the request side, but reads the destination and connection
			// factory from the response JMS template.
			if (sp.getResponseJmsTemplate().getDefaultDestination() != null) {
				// Use fixed destination.
				respDst = sp.getResponseJmsTemplate().getDefaultDestination();
			} else {
				String destName = null;
				try {
					// Use dynamic destination.
					destName = sp.getResponseJmsTemplate()
							.getDefaultDestinationName();
					respDst = resolveDestinationName(destName, dstResolver, sp
							.getResponseJmsTemplate().getConnectionFactory());
				} catch (Exception e) {
					logger.error("Error resolving destination: " + destName, e);
				}
			}

			if (respDst != null) {
				Queue queue = (Queue) respDst;
				QueueTest qtst = null;
				try {
					qtst = (QueueTest) mire.findTestByName(queue
							.getQueueName());
				} catch (JMSException e) {
					logger.error("Error initialising tests:", e);
				}
				if (qtst != null) {
					// If spring config'ed, let's not change that
					if (!qtst.isSpringConfigured()) {
						// queue de reponse : pas de test de reception
						qtst.setSkipReceiveTest(true);
						if (qtst.getConnectionFactory() == null) {
							qtst.setConnectionFactory(sp
									.getResponseJmsTemplate()
									.getConnectionFactory());
						}
					}
				} else {
					// As with an existing response-queue test, only sending is checked.
					qtst = new QueueTest(cftst, queue);
					qtst.setSkipReceiveTest(true);
					// ne pas faire .setSpringConfigured(true)
					tests.add(qtst);
				}
			}
			// Test du MessageListener container
			tests.add(new MsgLstrContainerTest(dmlc, "Service Provider DMLC"));
		}
		// Empty when the context holds no ServiceProvider beans.
		return tests;
	}

	/*
	 * Resout le nom de destination sans session JMS.
	 */
	private Destination resolveDestinationName(String destName,
			DestinationResolver dstResolver, ConnectionFactory connectionFactory)
			throws JMSException {
		// A null session and false for the pub/sub flag resolve the name as a queue; exceptions
		// propagate to the callers, which log them and leave the destination null.
		return dstResolver.resolveDestinationName(null, destName, false);

	}
}
