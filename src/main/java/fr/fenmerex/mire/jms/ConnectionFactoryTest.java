/*
 * Checks that a JMS connection factory is reachable by opening a connection and a non-transacted,
 * auto-acknowledge session, then reporting the outcome as a health Result. The connection and
 * session exist only for one check and are closed before it returns. The transaction manager is
 * not used here; it is only held so that queue tests built from this one can copy it.
 */
package fr.fenmerex.mire.jms;

import fr.fenmerex.mire.tests.AbstractTest;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Checkup test for JMS Connection Factories.
 */
public class ConnectionFactoryTest extends AbstractTest<ConnectionFactory> {

    /**
     * May be null; only read back through getTransactionManager.
     */
    private PlatformTransactionManager transactionManager;

    /**
     * Create a checkup test for JMS connection factory.
     * <p>
     * 
     * @param cf The connection factory.
     * @param beanId The cf bean id.
     * @param txManager The transaction manager, can be null.
     */
    public ConnectionFactoryTest(ConnectionFactory cf, String beanId,
            PlatformTransactionManager txManager)
    {
        setBeanName(beanId);
        setComponentType("JmsConnectionFactory");
        setComponent(cf);
        transactionManager = txManager;
    }

    @Override
    protected Result check() throws Exception
    {
        Connection connection = null;
        Session session = null;
        try {
            // In detailed mode the elapsed milliseconds cover connection and session creation; for
            // example, a start at 1000 and a finish at 1042 reports "response time: 42".
            long t = System.currentTimeMillis();
            connection = getComponent().createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            if (detailed) {
                return Result.healthy("response time: " + (System.currentTimeMillis() - t));
            } else {
                return Result.healthy();
            }
        } catch (JMSException e) {
            // Only a JMSException becomes an unhealthy result; any other exception propagates out
            // of check.
            return Result.unhealthy(e);
        } finally {
            // Each close has its own try, so a failing session close still lets the connection
            // close. Close errors are dropped and never change the returned result.
            try {
                if (session != null) {
                    session.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public PlatformTransactionManager getTransactionManager()
    {
        return transactionManager;
    }

}
