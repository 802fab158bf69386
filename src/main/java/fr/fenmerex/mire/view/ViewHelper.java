/*
 * Provides the shared page frame for the HTML views. beginPage sets UTF-8 HTML response headers,
 * writes the XHTML doctype and a head with the stylesheet inlined, then opens the body and an
 * outer div. endPage closes them, so callers must pair the two calls on the same writer.
 */
package fr.fenmerex.mire.view;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.springframework.util.FileCopyUtils;

public class ViewHelper {

	public static PrintWriter beginPage(HttpServletResponse response) throws IOException {

		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html");

		// Fetched after setCharacterEncoding, because the servlet writer takes its encoding when
		// it is first requested.
		PrintWriter rspw = response.getWriter();

		rspw.write(
				"<!DOCTYPE html PUBLIC  \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");

		rspw.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		rspw.write("<head>");
		rspw.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
		rspw.write("<style type=\"text/css\">");

		// The stylesheet is read from the classpath and inlined on every call; new String decodes
		// it with the platform default charset.
		final InputStream css = HtmlView.class.getClassLoader().getResourceAsStream("fr/fenmerex/mire/style.css");
		rspw.write(new String(FileCopyUtils.copyToByteArray(css)));

		rspw.write("</style></head><body><div style=\"width:100%\">");

		return rspw;
	}

	/**
	 * Writes the page heading; HtmlView calls it, while the other views write the same markup
	 * themselves.
	 */
	public static void title(PrintWriter writer) throws IOException {
		writer.write("<div class=\"header1\">");
		writer.write("Mire - Outil de Diagnostic d'applications SMA");
		writer.write("</div>");
	}

	public static void endPage(PrintWriter writer) throws IOException {
		writer.write("</div></body></html>");
	}

}
