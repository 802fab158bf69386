/*
 * Stand-in for the maker's framework (s4p), which can't be had: only what Mire calls.
 */
package fr.fenmerex.s4p.jms;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

/**
 * A JmsTemplate for request/response exchanges: requests go to its default destination, answers
 * come back on its response destination, given as a Destination or by name.
 */
public class SynchronousJmsTemplate extends JmsTemplate {

    private Destination responseDestination;

    private String responseDestinationName;

    public Destination getResponseDestination() {
        return responseDestination;
    }

    public void setResponseDestination(Destination responseDestination) {
        this.responseDestination = responseDestination;
    }

    public String getResponseDestinationName() {
        return responseDestinationName;
    }

    public void setResponseDestinationName(String responseDestinationName) {
        this.responseDestinationName = responseDestinationName;
    }
}
