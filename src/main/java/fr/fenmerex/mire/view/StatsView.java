/*
 * Renders the stats page by handing work to StatsViewRenderer implementations found through
 * ServiceLoader. The "stats" request parameter chooses them: "all" renders every enabled renderer
 * in loader order, and any other value renders only the enabled renderer whose class name equals
 * it. Unlike HtmlView, the renderers are looked up again on each request.
 */
package fr.fenmerex.mire.view;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ServiceLoader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class StatsView {

	protected static Logger logger = LoggerFactory.getLogger(StatsView.class);

	public static void render(HttpServletRequest request, HttpServletResponse response, WebApplicationContext ctx)
			throws IOException {

		final PrintWriter rspw = ViewHelper.beginPage(response);

		rspw.write("<div style=\"width:100%\">");
		rspw.write("<div class=\"header1\">");
		rspw.write("Mire - Outil de Diagnostic d'applications SMA");
		rspw.write("</div>");

		final ServiceLoader<StatsViewRenderer> sloader = ServiceLoader.load(StatsViewRenderer.class);

		// Tests only whether any renderer is registered, before statsEnabled filtering; if some
		// exist but none is enabled or matches, the page body stays empty.
		if (!sloader.iterator().hasNext()) {
			rspw.write("<p>Les statistiques ne sont pas fournies!</p>");
		} else {

			final String statsType = request.getParameter("stats");

			if ("all".equals(statsType)) {
				for (final StatsViewRenderer renderer : sloader) {
					if (renderer.statsEnabled(ctx))
							renderer.render(rspw, ctx, request);
				}
			} else {
				for (final StatsViewRenderer renderer : sloader) {
					if (renderer.statsEnabled(ctx)) {
						// A missing parameter is null and never equals a class name, so nothing
						// renders, and "metrics" matches nothing here either.
						if (renderer.getClass().getName().equals(statsType))
							renderer.render(rspw, ctx, request);
					}
				}
			}

		}

		rspw.write("</div>");

		ViewHelper.endPage(rspw);

	}

}
