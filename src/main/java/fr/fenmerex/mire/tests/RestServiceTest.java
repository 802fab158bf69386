/*
 * Health check built around a RestService; check returns a healthy result with no message.
 */
package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import fr.fenmerex.s4p.rest.service.RestService;

public class RestServiceTest extends HealthCheck {

	private RestService service;

	public RestServiceTest(RestService service) {
		this.service = service;
	}

	@Override
	protected Result check() throws Exception {
		// TODO vérifier le service web
		return Result.healthy();
	}

}
