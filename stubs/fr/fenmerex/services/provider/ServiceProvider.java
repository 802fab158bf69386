/*
 * Stand-in for the maker's services framework, which can't be had: only what Mire calls.
 */
package fr.fenmerex.services.provider;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * A provider of a JMS service: its listener container takes the requests, its response template
 * sends the answers.
 */
public class ServiceProvider {

    private DefaultMessageListenerContainer messageListenerContainer;

    private JmsTemplate responseJmsTemplate;

    public DefaultMessageListenerContainer getMessageListenerContainer() {
        return messageListenerContainer;
    }

    public void setMessageListenerContainer(DefaultMessageListenerContainer messageListenerContainer) {
        this.messageListenerContainer = messageListenerContainer;
    }

    public JmsTemplate getResponseJmsTemplate() {
        return responseJmsTemplate;
    }

    public void setResponseJmsTemplate(JmsTemplate responseJmsTemplate) {
        this.responseJmsTemplate = responseJmsTemplate;
    }
}
