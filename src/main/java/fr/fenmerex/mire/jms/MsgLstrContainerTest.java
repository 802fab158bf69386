package fr.fenmerex.mire.jms;

import fr.fenmerex.mire.tests.AbstractTest;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Checkup test for Spring DefaultMessageListenerContainer.
 * Check the state of the dmlc and return some info about consumers.
 * 
 * @see DefaultMessageListenerContainer
 * @see AbstractPollingMessageListenerContainer
 * @see AbstractMessageListenerContainer
 */
public class MsgLstrContainerTest extends AbstractTest<DefaultMessageListenerContainer> {

    /**
     * Create a new checkup test for a DefaultMessageListenerContainer.
     * 
     * @param dmlc The bean container to test.
     * @param beanId The container bean id.
     */
    public MsgLstrContainerTest(DefaultMessageListenerContainer dmlc, String beanId)
    {
        setComponentName(beanId);
        setComponentType("DefaultMessageListenerContainer");
        setComponent(dmlc);
    }

    @Override
    protected Result check() throws Exception
    {
        String msg = null;
        DefaultMessageListenerContainer dmlc = getComponent();
        // Running is tested first, so a container that is both running and active reports only
        // "state: Running".
        if (dmlc.isRunning()) { // dmlc => AbstractMessageListenerContainer
            msg = "state: Running\n";
        } else if (dmlc.isActive()) {
            msg = "state: Active\n";
        }
        // Counts are shown as current/maximum, e.g. "active consumers:2/5" with 2 active consumers
        // and a maximum of 5.
        if (detailed) {
            // dmlc => AbstractPollingMessageListenerContainer
            msg = (msg != null ? msg : "") +
                    "active consumers:" + dmlc.getActiveConsumerCount() + "/"
                            + dmlc.getMaxConcurrentConsumers()
                            + // dmlc => DefaultMessageListenerContainer
                            "\nscheduled consumers:" + dmlc.getScheduledConsumerCount() + "/"
                            + dmlc.getMaxConcurrentConsumers() + "\npaused tasks:"
                            + dmlc.getPausedTaskCount();
        }
        // The result is healthy whatever the container state; the state only appears in the
        // message.
        return Result.healthy(msg);
    }
}
