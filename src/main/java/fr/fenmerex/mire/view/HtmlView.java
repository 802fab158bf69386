/*
 * Builds the HTML health-check page. A header shows the application name, version, build time, an
 * overall OK/NOK state and the context startup time. Below it come a table with one row per health
 * check and links to the stats views and the versions view. renderAPage drives the page through
 * ViewHelper and calls renderATest for each row. The stats renderers are found once through
 * ServiceLoader and kept in a static volatile field shared by all requests.
 */
package fr.fenmerex.mire.view;

import com.codahale.metrics.health.HealthCheck;

import fr.fenmerex.s4p.application.ApplicationInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.HtmlUtils;

public class HtmlView {

	/**
	 * Null until the first renderAPage call; after that it holds only the renderers whose
	 * statsEnabled returned true at that moment.
	 */
	private static volatile Set<StatsViewRenderer> statsRenderers = null;

	/**
	 * Returns one table row as a string, with the check name, message and error message
	 * HTML-escaped; the applicationContext argument is not read.
	 */
	public static String renderATest(String resKey, HealthCheck.Result res, ApplicationContext applicationContext)
			throws IOException {

		StringWriter out = new StringWriter();

		out.write("<tr>");
		out.write("<td>" + HtmlUtils.htmlEscape(String.valueOf(resKey)) + "</td>");

		out.write("<td ");
		if (res.isHealthy()) {
			out.write("class=\"stateOk\">OK</td>");
		} else {
			out.write("class=\"stateNok\">KO</td>");
		}

		// The details cell is opened only when there is a message or an error; when only the error
		// is set, String.valueOf writes the text "null" for the message line.
		if (res.getMessage() != null || res.getError() != null) {
			out.write("<td><pre>");
			out.write(HtmlUtils.htmlEscape(String.valueOf(res.getMessage())) + "\n");
		}

		// message de l'erreur
		if (res.getError() != null) {
			out.write(HtmlUtils.htmlEscape(String.valueOf(res.getError().getMessage())) + "\n");
		}

		// Uses the same condition as the opening, so the pre and td tags stay balanced; with
		// neither a message nor an error, the row has only two cells.
		if (res.getMessage() != null || res.getError() != null) {
			out.write("</pre></td>");
		}

		out.write("</tr>");

		return out.toString();

	}

	public static void renderAPage(SortedMap<String, HealthCheck.Result> checkupResult, HttpServletRequest request,
			HttpServletResponse response, WebApplicationContext webApplicationContext) throws IOException {

		PrintWriter rspw = ViewHelper.beginPage(response);

		ViewHelper.title(rspw);

		// The overall state is OK only if every check is healthy, and the loop stops at the first
		// unhealthy one; an empty map gives OK.
		boolean globalHealth = true;
		for (final String ckpId : checkupResult.keySet()) {
			if (!checkupResult.get(ckpId).isHealthy()) {
				globalHealth = false;
				break;
			}
		}

		rspw.write("<div style=\"font-family:Arial,sans-serif;text-align:left; font-size:1.0em; color:#5C525C;margin-left:20px;margin-right:20px;margin-bottom:5px\">");

		rspw.write("<i>application:</i><b>" + ApplicationInfo.getInstance().getName() + "</b>, ");

		rspw.write("<i>version:</i><b>" + ApplicationInfo.getInstance().getVersion() + "</b>, ");

		// Date de compilation
		rspw.write("<i>build time:</i><b>" + ApplicationInfo.getInstance().getBuildTime() + "</b>, ");

		// global health
		rspw.write("<i>state:</i><b ");
		if (globalHealth) {
			rspw.write("style=\"background-color: #D0E060;\">OK");
		} else {
			rspw.write("style=\"background-color: #FF7060\">NOK");
		}
		rspw.write("</b>");

		rspw.write("<div style=\"float: right\"><i>artefact.startup time:</i> ");
		DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS dd-MM-yyyy");

		rspw.write(df.format(new Date(webApplicationContext.getStartupDate())));
		rspw.write("</div>");

		rspw.write("<div><table><thead><tr>");

		rspw.write("<td>Test Name</td>");
		rspw.write("<td>Status</td><td>Details</td>");

		rspw.write("</tr></thead>");

		// Afficher tous les tests (composants éventuels et propre application)
		for (String resKey : checkupResult.keySet()) {
			rspw.write(renderATest(resKey, checkupResult.get(resKey), webApplicationContext));
		}

		rspw.write("</table></div>");

		// The null test and the assignment are separate steps, so two first requests may both scan
		// and the last write wins; the volatile write publishes a fully built set.
		if (statsRenderers == null) {
			final ServiceLoader<StatsViewRenderer> sloader = ServiceLoader.load(StatsViewRenderer.class);

			final Set<StatsViewRenderer> renderers = new HashSet<StatsViewRenderer>();
			for (final StatsViewRenderer renderer : sloader) {
				if (renderer.statsEnabled(webApplicationContext))
					renderers.add(renderer);
			}
			statsRenderers = renderers;
		}

		rspw.write("<div style=\"padding: 10px;\">");

		// The URI is escaped once and used as the base of every link; the stats links carry
		// "metrics", a renderer class name or "all", and StatsView compares class names and "all"
		// with the stats parameter.
		final String requestUri = HtmlUtils.htmlEscape(String.valueOf(request.getRequestURI()));

		rspw.write("<a href=\"" + requestUri + "?stats=metrics\">Metrics</a>");
		for (final StatsViewRenderer r : statsRenderers) {
			rspw.write("<a href=\"" + requestUri + "?stats=" + r.getClass().getName() + "\">");
			rspw.write(r.getTitle(webApplicationContext));
			rspw.write("</a>");
		}

		// The "All" link appears only when at least one enabled renderer was found.
		if (!statsRenderers.isEmpty()) {
			rspw.write("<a href=\"" + requestUri + "?stats=all\">");
			rspw.write("All");
			rspw.write("</a>");
		}

		rspw.write("<div style=\"float: right\">");
		rspw.write("<a href=\"" + requestUri + "?vw=versions\">Versions</a>");
		rspw.write("</div>");

		rspw.write("</div>");

		ViewHelper.endPage(rspw);

	}

}
