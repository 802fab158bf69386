/*
 * Stand-in for the maker's framework (s4p), which can't be had: only what Mire calls.
 */
package fr.fenmerex.s4p.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * A named REST client with the URL of its service's health resource. An error response whose
 * body is a JSON error {"code":..,"message":..} is thrown as a {@link ClientRestErrorException}.
 */
public class RestTemplate extends org.springframework.web.client.RestTemplate {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String name;

    private String healthUrl;

    public RestTemplate() {
        setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            protected void handleError(ClientHttpResponse response, HttpStatus statusCode) throws IOException {
                try {
                    super.handleError(response, statusCode);
                } catch (HttpStatusCodeException ex) {
                    ClientRestErrorException.RestError error;
                    try {
                        error = MAPPER.readValue(ex.getResponseBodyAsByteArray(), ClientRestErrorException.RestError.class);
                    } catch (IOException notARestError) {
                        throw ex;
                    }
                    if (error == null || error.getCode() == null) {
                        throw ex;
                    }
                    throw new ClientRestErrorException(ex, error);
                }
            }
        });
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHealthUrl() {
        return healthUrl;
    }

    public void setHealthUrl(String healthUrl) {
        this.healthUrl = healthUrl;
    }
}
