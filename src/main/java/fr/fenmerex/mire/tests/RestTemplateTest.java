/*
 * Probes a RestTemplate's health URL with a GET and reports the response body as healthy. REST
 * client errors, HTTP status errors and any other throwable each become an unhealthy result with
 * the details available for that kind.
 */
package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import fr.fenmerex.s4p.rest.client.ClientRestErrorException;
import fr.fenmerex.s4p.rest.client.RestTemplate;

import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;

public class RestTemplateTest extends HealthCheck {

	private RestTemplate restTemplate;

	/**
	 * Constructeur hérité de {@link HealthCheck}
	 * 
	 */
	public RestTemplateTest(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@Override
	protected Result check() throws Exception {
		// A null or empty health URL turns the probe off: the result is healthy, not failed.
		if (StringUtils.isEmpty(restTemplate.getHealthUrl())) {
			return Result.healthy("healthcheck est désactivé");
		}
		
		ResponseEntity<String> entity = null;

		try {
			entity = restTemplate.getForEntity(restTemplate.getHealthUrl(), String.class);
			return Result.healthy(entity.getBody());
		} catch (ClientRestErrorException ex) {
			// Message reads "status, error code, error message", taken from the error body the
			// client parsed.
			return Result.unhealthy(ex.getStatusCode().value()
					+ ", " + ex.getRestError().getCode() 
					+ ", " + ex.getRestError().getMessage());
		} catch (HttpStatusCodeException ex) {
			return Result.unhealthy(ex.getStatusCode().value()
					+ ", " + ex.getStatusCode().getReasonPhrase());
		} catch (Throwable ex) {
			// Any other failure, such as a connection error, is reported through toString, so the
			// exception class shows.
			return Result.unhealthy(ex.toString());
		}
	}

}
