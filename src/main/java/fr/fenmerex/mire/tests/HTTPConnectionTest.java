package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Test l'accès à une {@link URL}.
 * Si l'url répond un {@link HttpURLConnection#HTTP_OK}
 * alors le test est ok encas d'autre cas c'est ko.
 * Sur un timeout le test est ko.
 * 
 * <pre>
 * &lt;bean class=&quot;fr.fenmerex.mire.tests.HTTPConnectionTest&quot;&gt;
 *     &lt;property name=&quot;component&quot; value=&quot;http://google.fr&quot; /&gt;
 *     &lt;property name=&quot;timeout&quot; value=&quot;5000&quot; /&gt;
 * &lt;/bean&gt;
 * </pre>
 * 
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 * 
 */
public class HTTPConnectionTest extends AbstractTest<String> {
	/** timeout */
	private int timeout = 5000;

	/**
	 * Constructeur
	 */
	public HTTPConnectionTest() {
		super();
		setComponentType("URL");
	}

	/**
	 * {@inheritDoc}
	 */
	public Result check() {
		URL url = null;
		// A malformed URL is reported before any connection is tried.
		try {
			url = new URL(getComponent());
		} catch (MalformedURLException e) {
			return Result.unhealthy("Mauvaise URL de test:  " + getComponent() + " (" +e.getMessage() + ")");
		}

		HttpURLConnection cnxn = null;
		int responseCode;
		try {
			cnxn = (HttpURLConnection)url.openConnection();
			// The same value in milliseconds bounds both connect and read; 0 means no limit. A
			// timeout raises an IOException, so the check fails.
			cnxn.setConnectTimeout(timeout);
			cnxn.setReadTimeout(timeout);
			responseCode = cnxn.getResponseCode();
		} catch (IOException e) {
			// cnxn is still null if openConnection itself threw.
			if (cnxn != null)
				cnxn.disconnect();
			return Result.unhealthy(e.getMessage());
		}

		cnxn.disconnect();
		// Only 200 is healthy. Every other code fails, and 404 and 401 get a readable name.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return Result.healthy();
		} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			return Result.unhealthy("HTTP_NOT_FOUND");
		} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			return Result.unhealthy("HTTP_UNAUTHORIZED");
		} else {
			return Result.unhealthy("error code: " + responseCode);
		}
	}
	
	/**
	 * Setter property timeout
	 * 
	 * @param i
	 */
	public void setTimeout(int i) {
		this.timeout = i;
	}

}
