/*
 * Checks a JMS topic by trying one selective receive with a fresh JmsTemplate, matching only
 * messages whose mireChkp property is 't' and waiting 30 ms. The destination is either the Topic
 * given at construction or, when that is null, the topic name held as the component. Both a
 * timeout and a received message count as healthy. A JmsException yields an unhealthy result
 * carrying its root cause message, and any other failure yields an unhealthy result carrying the
 * exception. Spring-built instances take their component name from the component in
 * afterPropertiesSet.
 */
package fr.fenmerex.mire.jms;

import com.codahale.metrics.health.HealthCheck;

import fr.fenmerex.mire.tests.AbstractTest;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The component is the topic name as a String, so equality and reports rely on the name rather
 * than on the Topic object.
 */
public class TopicTest extends AbstractTest<String> {

    /** The logger. */
    private static Logger logger = LoggerFactory.getLogger(TopicTest.class);

    /**
     * Property name set by MarkMsgPProcessor; the selector expression below must stay in step with
     * it and with the value.
     */
    private static final String MIRE_MSG_SELECTOR = "mireChkp";

    private static final String MIRE_MSG_SELECTOR_VALUE = "t";

    private static final String MIRE_MSG_SELECTOR_EXP = "mireChkp='t'";

    /**
     * Comes from the ConnectionFactoryTest's component or from setConnectionFactory, and is handed
     * to a new JmsTemplate on each check.
     */
    private ConnectionFactory connectionFactory;

    private PlatformTransactionManager txManager;

    /**
     * Null when the test is built by name or through Spring; check then falls back to the
     * component string.
     */
    private Topic topic;

    /** Value true if the test come from the configuraiton file (Spring application context) */
    private boolean springConfigured = false;

    /**
     * Instantiates a new topic checkup tester for spring configuration file.
     */
    public TopicTest() {
        // Leaves topic null, so check always passes the component name to the template.
        setComponentType("JmsTopic");
    }

    /**
     * Instantiates a new topic checkup tester.
     * 
     * @param cft
     *            the connection factory test for the destination to test.
     * @param topic
     *            the topic to test
     */
    public TopicTest(ConnectionFactoryTest cft, Topic topic) {
        try {
            this.topic = topic;
            // getTopicName can throw a JMSException, which is rethrown unchecked so callers need
            // no checked handling.
            setComponentName(topic.getTopicName());
            setComponentType("JmsTopic");
            setComponent(topic.getTopicName());
            connectionFactory = cft.getComponent();
        } catch (JMSException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Name-only form; because topic stays null, check passes this name to the template.
     */
    public TopicTest(ConnectionFactoryTest cft, String topicName) {
        topic = null;
        setComponentName(topicName);
        setComponentType("JmsTopic");
        setComponent(topicName);
        connectionFactory = cft.getComponent();
    }

    @Override
    protected HealthCheck.Result check() throws Exception
    {
        boolean status = false;

        boolean receiveOk = false;
        String receiveMsg = null;

        try {
            JmsTemplate template = new JmsTemplate();
            template.setConnectionFactory(connectionFactory);
            // The timeout is in milliseconds, so each check waits at most about 30 ms for a
            // matching message.
            template.setReceiveTimeout(30);

            long t = System.currentTimeMillis();
            StringBuilder sbld = new StringBuilder();
            try {
                Object receivedTestMsg = null;
                if (topic != null) {
                    receivedTestMsg = template.receiveSelectedAndConvert(topic, MIRE_MSG_SELECTOR_EXP);
                } else {
                    receivedTestMsg = template.receiveSelectedAndConvert(getComponent(),
                            MIRE_MSG_SELECTOR_EXP);
                }

                // Null means the wait ended with no matching message. Both branches set receiveOk,
                // so only a JmsException marks the receive as failed.
                if (receivedTestMsg == null) {
                    logger.debug("receive: timeout!");
                    receiveOk = true;
                } else {
                    logger.debug("recivedTestMsg: {}", receivedTestMsg);
                    receiveOk = true;
                }
            } catch (JmsException ex) {
                logger.debug("error receiving: ", ex);
                receiveMsg = ex.getMostSpecificCause().getMessage();
            } catch (Exception ex) {
                logger.debug("error testing: ", ex);
                return Result.unhealthy(ex);
            }

            // Timing starts just before the receive, so a receive that timed out reports at least
            // about the 30 ms wait.
            if (detailed)
                sbld.append("response time: " + (System.currentTimeMillis() - t) + "\n");
            if (receiveOk)
                status = true;

            if (detailed)
                sbld.append("connection factory: ").append(connectionFactory).append("\n");
            // The receive line is written only when detailed or on failure. For example, a
            // non-detailed success leaves the builder empty and returns healthy with an empty
            // message, while a failure with cause "x" gives "receive: x".
            if ((detailed && receiveOk) || !receiveOk) {
                if (receiveMsg != null)
                    sbld.append("receive: ").append(receiveMsg);
                else
                    sbld.append("receive: ").append(receiveOk ? "ok" : "nok");
            }
            // Adds the trailing newline only when something was written.
            if (sbld.length() != 0)
                sbld.append("\n");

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
        // Equal when both tests hold the same topic name and the very same factory instance,
        // compared by reference, not by equals.
        if (o instanceof TopicTest) {
            TopicTest tst = (TopicTest) o;
            return tst.getComponent().equals(getComponent())
                    && getConnectionFactory() == tst.getConnectionFactory();
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Ignores the Spring bean name, so the component name comes only from the constructors or from
     * afterPropertiesSet.
     */
    @Override
    public void setBeanName(String name) {
        // nope pas géré
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs the base checks first, then names the component after its topic name and marks the
        // test as Spring-configured.
        super.afterPropertiesSet();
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

        /**
         * Tags the message with mireChkp='t', the property that the receive selector matches.
         */
        public Message postProcessMessage(Message message) throws JMSException {
            message.setStringProperty(MIRE_MSG_SELECTOR, MIRE_MSG_SELECTOR_VALUE);
            return message;
        }

    }
}
