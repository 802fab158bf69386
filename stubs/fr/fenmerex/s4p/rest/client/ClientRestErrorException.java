/*
 * Stand-in for the maker's framework (s4p), which can't be had: only what Mire calls.
 */
package fr.fenmerex.s4p.rest.client;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * An error response of a REST service that carries a JSON error {"code":..,"message":..}.
 */
public class ClientRestErrorException extends HttpStatusCodeException {

    private static final long serialVersionUID = 1L;

    private final RestError restError;

    public ClientRestErrorException(HttpStatusCodeException ex, RestError restError) {
        super(ex.getStatusCode(), ex.getStatusText(), ex.getResponseHeaders(), ex.getResponseBodyAsByteArray(), null);
        this.restError = restError;
    }

    public RestError getRestError() {
        return restError;
    }

    /**
     * The JSON error of the response body.
     */
    public static class RestError {

        private String code;

        private String message;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
