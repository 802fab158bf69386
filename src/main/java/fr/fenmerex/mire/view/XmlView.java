/*
 * Serialises health-check results as an XML document: a checkup root holds one component element
 * per check, in the map's sorted key order, each with name and status attributes. Unhealthy
 * components also carry their message as text and an empty throwable element holding the error
 * message. XML stream failures are rethrown as unchecked exceptions.
 */
package fr.fenmerex.mire.view;

import com.codahale.metrics.health.HealthCheck;

import java.io.IOException;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.web.context.WebApplicationContext;

public class XmlView {

    public static void render(SortedMap<String, HealthCheck.Result> checkupResults, HttpServletRequest request,
            HttpServletResponse response, WebApplicationContext webApplicationContext) throws IOException {

        response.setContentType("text/xml");

        try {
            // The writer is bound to the response stream with UTF-8, while the content type set
            // above names no charset.
            XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(response.getOutputStream(),
                    "UTF-8");
            xsw.writeStartDocument();
            xsw.writeStartElement("checkup");

            writeComponentCheckupResult(xsw, checkupResults);

            xsw.writeEndElement();
            xsw.writeEndDocument();
            // Flushing pushes buffered XML to the response; the stream itself is not closed here.
            xsw.flush();

        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeError(XMLStreamWriter xsw, Throwable s) throws XMLStreamException {

        // An empty element with at most a message attribute; neither the stack trace nor the cause
        // is written.
        xsw.writeEmptyElement("throwable");
        if (s.getMessage() != null)
            xsw.writeAttribute("message", s.getMessage());
    }

    private static void writeComponentCheckupResult(XMLStreamWriter xsw,
            SortedMap<String, HealthCheck.Result> chkResults) throws XMLStreamException {

        for (String checkId : chkResults.keySet()) {

            xsw.writeStartElement("component");
            xsw.writeAttribute("name", checkId);
            boolean ok = chkResults.get(checkId).isHealthy();
            xsw.writeAttribute("status", Boolean.toString(ok));
            // Healthy checks get only the two attributes; a failing check "db" with message
            // "timeout" gives <component name="db" status="false">timeout<throwable
            // .../></component>.
            if (!ok) {
                if (chkResults.get(checkId).getMessage() != null)
                    xsw.writeCharacters(chkResults.get(checkId).getMessage());
                if (chkResults.get(checkId).getError() != null) {
                    writeError(xsw, chkResults.get(checkId).getError());
                }
            }

            xsw.writeEndElement();
        }

    }

}
