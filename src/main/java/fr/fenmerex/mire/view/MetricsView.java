/*
 * Writes a MetricRegistry as pretty-printed JSON to the response, using the Metrics Jackson module
 * with rates and durations in seconds and headers that forbid caching. A null registry gives an
 * empty JSON object.
 */
package fr.fenmerex.mire.view;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsView {

	protected static Logger logger = LoggerFactory.getLogger(MetricsView.class);

	public static void render(HttpServletResponse response, MetricRegistry metricRegistry) throws IOException {

		logger.debug("Rendering MetricsRegistry : {}", metricRegistry);

		response.setContentType("application/json");
		response.setHeader("Cache-Control", "must-revalidate,no-cache,no-store");
		response.setStatus(HttpServletResponse.SC_OK);

		// The third MetricsModule argument, true, turns on the output of sample values.
		ObjectMapper mapper = new ObjectMapper()
				.registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.SECONDS, true));

		final OutputStream output = response.getOutputStream();
		try {

			if (metricRegistry == null) {
				output.write("{}".getBytes());
			} else {
				mapper.writerWithDefaultPrettyPrinter().writeValue(output, metricRegistry);
			}

		} finally {
			// The stream is closed even when serialization throws, which ends the response body.
			output.close();
		}
	}

}
