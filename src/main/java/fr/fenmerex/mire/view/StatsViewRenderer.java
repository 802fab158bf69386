package fr.fenmerex.mire.view;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

/**
 * Rendu d'une page de statistiques ; l'application fournit ses implémentations par
 * META-INF/services.
 */
public interface StatsViewRenderer {

	boolean statsEnabled(WebApplicationContext ctx);

	String getTitle(WebApplicationContext ctx);

	void render(PrintWriter writer, WebApplicationContext ctx, HttpServletRequest request) throws IOException;
}
