/*
 * Stand-in for the maker's services framework, which can't be had: only what Mire calls.
 */
package fr.fenmerex.services.consumer;

import fr.fenmerex.s4p.jms.SynchronousJmsTemplate;

/**
 * A consumer of a JMS service: it sends its requests and gets the answers through its template.
 */
public class ServiceConsumer {

    private SynchronousJmsTemplate jmsTemplate;

    public SynchronousJmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    public void setJmsTemplate(SynchronousJmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }
}
