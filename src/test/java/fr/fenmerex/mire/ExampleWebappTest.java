/*
 * Starts the example webapp's XML Spring context on a mock servlet context, publishes it as the
 * root web context, then initialises a CheckupServlet and drives its GET handler with mock
 * requests. The context, servlet, MireConfiguration and captured startup log are static and shared
 * by every test, so a check or counter one test adds stays visible to the others. Tests assert on
 * the HTML, XML, versions and stats pages, on the startup log lines, and on checks run directly
 * through MireConfiguration.findTestByName. The JMS and database tests need the broker and the H2
 * database the example context reaches.
 */
package fr.fenmerex.mire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck.Result;

import fr.fenmerex.mire.jms.ConnectionFactoryTest;
import fr.fenmerex.mire.jms.QueueTest;
import fr.fenmerex.mire.jms.TopicTest;
import fr.fenmerex.mire.tests.DBTest;
import fr.fenmerex.mire.tests.FileSystemTest;
import fr.fenmerex.mire.tests.MsgLstrContainerTest;
import fr.fenmerex.mire.view.HtmlView;
import fr.fenmerex.mire.view.StatsViewRenderer;
import fr.fenmerex.mire.view.XmlView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jms.ConnectionFactory;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The example webapp's own context, started as its web.xml does, and the checks it registers.
 */
public class ExampleWebappTest {

    /** The stats renderer of the tests, listed in META-INF/services. */
    public static class TestStatsRenderer implements StatsViewRenderer {
        /**
         * Returning true makes this renderer one of the stats links on the HTML page, which
         * htmlPageShowsEveryCheckAndTheLinks expects between Metrics and All.
         */
        public boolean statsEnabled(WebApplicationContext ctx) {
            return true;
        }

        /**
         * This title is the link text the HTML page test looks for, as "Orders".
         */
        public String getTitle(WebApplicationContext ctx) {
            return "Orders";
        }

        /**
         * The stats tests detect that this renderer was called by finding exactly this fragment in
         * the page.
         */
        public void render(PrintWriter writer, WebApplicationContext ctx, HttpServletRequest request) {
            writer.write("<p>orders stats</p>");
        }
    }

    /**
     * Refreshed once in start and closed once in stop, so every test sees the same beans and the
     * same registered checks.
     */
    private static XmlWebApplicationContext ctx;
    private static MockServletContext servletContext;
    private static CheckupServlet servlet;
    private static MireConfiguration mire;
    /**
     * Receives the CheckupServlet logger's output; tests clear its buffer before a later init so
     * any line found can only come from that init.
     */
    private static final StringWriter startupLog = new StringWriter();

    @BeforeClass
    public static void start() throws Exception {
        // The context is refreshed before it is stored under the root attribute and before the
        // servlet is initialised, as a web container's context listener would do ahead of servlet
        // start-up.
        servletContext = new MockServletContext();
        ctx = new XmlWebApplicationContext();
        ctx.setServletContext(servletContext);
        ctx.setConfigLocation("file:example/WEB-INF/applicationContext.xml");
        ctx.refresh();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);
        // The appender must be added before init, or the startup lines checked by the first test
        // would be lost.
        Logger.getLogger(CheckupServlet.class).addAppender(new WriterAppender(new SimpleLayout(), startupLog));
        servlet = new CheckupServlet();
        servlet.init(new MockServletConfig(servletContext));
        // Taken from the context after init, so tests query the same MireConfiguration the servlet
        // was started with.
        mire = ctx.getBean(MireConfiguration.class);
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    /**
     * Parameters come as name/value pairs: get("vw", "xml") adds vw=xml; an odd count makes
     * params[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static String get(String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/checkup");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(request, response);
        return response.getContentAsString();
    }

    /**
     * Runs one check directly, without going through the servlet or the page rendering.
     */
    private static Result check(String name) {
        return mire.findTestByName(name).execute();
    }

    /**
     * Checks each part is present and appears before the next one, comparing first occurrences:
     * for ("a", "b", "c") it asserts a before b and b before c; with fewer than two parts nothing
     * is asserted.
     */
    private static void assertBefore(String page, String... parts) {
        for (int i = 1; i < parts.length; i++) {
            assertTrue(parts[i - 1] + " < " + parts[i], page.indexOf(parts[i - 1]) >= 0
                    && page.indexOf(parts[i - 1]) < page.indexOf(parts[i]));
        }
    }

    @Test
    public void startupLogsTheApplicationAndEachCheckUnlessSkipped() throws Exception {
        assertTrue(startupLog.toString().contains("* starting: mire-example 1.0.0 (build: 2026-12-17 10:00)"));
        assertTrue(startupLog.toString().contains("* JVM: OK"));

        // A check on a directory that doesn't exist is added to the shared registry; it stays
        // there for the tests that run after this one.
        FileSystemTest missing = new FileSystemTest();
        missing.setComponent("/missing/dir");
        mire.register("missing", missing);
        startupLog.getBuffer().setLength(0);
        // A fresh servlet's init logs one line per registered check, so the new KO line with the
        // check's message shows that startup runs every check, not just those known at first
        // start.
        new CheckupServlet().init(new MockServletConfig(servletContext));
        assertTrue(startupLog.toString().contains("* missing: KO (/missing/dir doesn't exists)"));

        startupLog.getBuffer().setLength(0);
        // With startup checks turned off the start line is still logged but no check line is; the
        // property is cleared in finally so later inits in this JVM run the checks again.
        System.setProperty("s4p.mire.startup-check", "false");
        try {
            new CheckupServlet().init(new MockServletConfig(servletContext));
        } finally {
            System.clearProperty("s4p.mire.startup-check");
        }
        assertTrue(startupLog.toString().contains("* starting: mire-example"));
        assertFalse(startupLog.toString().contains("* JVM:"));
    }

    @Test
    public void htmlPageShowsEveryCheckAndTheLinks() throws Exception {
        String page = get();
        // The JVM row carries its message in a pre block, and the application block shows the name
        // read from the application info.
        assertTrue(page.contains("<td>JVM</td><td class=\"stateOk\">OK</td><td><pre>free-memory:"));
        assertTrue(page.contains("<td>Service Provider DMLC</td><td class=\"stateOk\">OK</td>"));
        assertTrue(page.contains("<i>application:</i><b>mire-example</b>"));
        assertTrue(page.contains("artefact.startup time:"));
        // The stats links come in this order: built-in metrics first, then each renderer by its
        // class name, then All, then the versions view.
        assertBefore(page, "?stats=metrics\">Metrics", "?stats=" + TestStatsRenderer.class.getName() + "\">Orders",
                "?stats=all\">All", "?vw=versions\">Versions");
        // An unknown vw value still renders the HTML checks page rather than an error.
        assertTrue(get("vw", "unknown").contains("<td>JVM</td><td class=\"stateOk\">OK</td>"));
    }

    @Test
    public void aKoCheckMakesThePageNokAndShowsItsMessage() throws Exception {
        // A TreeMap sorts the rows by name (db, jms, jvm); the views are called directly with
        // hand-built results, so no check is run.
        SortedMap<String, Result> results = new TreeMap<String, Result>();
        results.put("db", Result.unhealthy(new IllegalStateException("db <down>")));
        results.put("jvm", Result.healthy());
        results.put("jms", Result.unhealthy(new NullPointerException()));
        MockHttpServletResponse html = new MockHttpServletResponse();
        HtmlView.renderAPage(results, new MockHttpServletRequest(), html, ctx);
        // A single unhealthy result turns the whole page to NOK, and its exception message is
        // HTML-escaped in the KO row.
        assertTrue(html.getContentAsString().contains("#FF7060\">NOK"));
        assertTrue(html.getContentAsString().contains("class=\"stateNok\">KO</td><td><pre>db &lt;down&gt;"));

        MockHttpServletResponse xml = new MockHttpServletResponse();
        XmlView.render(results, new MockHttpServletRequest(), xml, ctx);
        // In XML the failed component carries the message as text and again as an escaped message
        // attribute of its throwable element.
        assertTrue(xml.getContentAsString().contains("<component name=\"db\" status=\"false\">db &lt;down&gt;"
                + "<throwable message=\"db &lt;down"));
        assertTrue(xml.getContentAsString().contains("<component name=\"jvm\" status=\"true\""));
        // A NullPointerException built with no message yields an empty throwable element and no
        // text in the component.
        assertTrue(xml.getContentAsString().contains("<component name=\"jms\" status=\"false\"><throwable/></component>"));
    }

    @Test
    public void xmlListsEveryComponent() throws Exception {
        // The XML view starts with the JVM check and also lists checks found in the context, such
        // as the table check.
        String xml = get("vw", "xml");
        assertTrue(xml, xml.contains("<checkup><component name=\"JVM\" status=\"true\""));
        assertTrue(xml, xml.contains("<component name=\"itemTable\" status=\"true\""));
    }

    @Test
    public void versionsAreGroupedAndSnapshotsWarned() throws Exception {
        String page = get("vw", "versions");
        // Artifacts are grouped in this order: framework, application, services, then any others,
        // each group holding its own artifacts.
        assertBefore(page, "Composants du Framework", "s4p-test", "provider-test", "Composants de l'application",
                "example-test", "Services", "orders-test", "Autres Composants", "metrics-core");
        // A snapshot version is shown in the warning colour and the page adds a note about
        // snapshots.
        assertTrue(page.contains("#F0B040\">1.0-SNAPSHOT</td>"));
        assertTrue(page.contains("versions <b>snapshots</b>"));
    }

    @Test
    public void metricsAreJson() throws Exception {
        // The counter lives in the context's shared registry; whitespace is stripped before
        // matching, so the JSON layout doesn't matter, and the count is 1 only if no other test
        // increments "orders".
        ctx.getBean(MetricRegistry.class).counter("orders").inc();
        assertTrue(get("stats", "metrics").replaceAll("\\s", "").contains("\"counters\":{\"orders\":{\"count\":1}}"));
    }

    @Test
    public void statsPagesRenderTheRenderersOrSayThereIsNone() throws Exception {
        assertTrue(get("stats", "all").contains("<p>orders stats</p>"));
        assertTrue(get("stats", TestStatsRenderer.class.getName()).contains("<p>orders stats</p>"));
        // A stats value that names no renderer renders none of them.
        assertFalse(get("stats", "other").contains("<p>orders stats</p>"));

        // Renderers are listed through META-INF/services; this loader hides every such resource,
        // so the lookup finds none and the page shows the message for missing statistics.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.startsWith("META-INF/services/") ? Collections.<URL>emptyEnumeration() : super.getResources(name);
            }
        });
        try {
            assertTrue(get("stats", "all").contains("Les statistiques ne sont pas fournies!"));
        } finally {
            // Restored in finally so later tests on this thread find the renderer again.
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    @Test
    public void defaultChecksAreFoundInTheContext() {
        // These defaults come from the context's beans without being declared as checks.
        assertTrue(mire.getHealthCheckRegistry().getNames().containsAll(Arrays.asList("JVM", "dataSource",
                "jmsConnectionFactory", "example.queue", "topicListener", "providerListener")));
        // The connection factory check receives the context's transaction manager, the very same
        // instance.
        assertSame(ctx.getBean(PlatformTransactionManager.class),
                ((ConnectionFactoryTest) mire.findTestByName("jmsConnectionFactory")).getTransactionManager());
        // A consumer's request queue is only sent to, so its check skips the receive; the response
        // queue is received from, so it doesn't.
        assertTrue(((QueueTest) mire.findTestByName("consumer.request")).getSkipReceiveTest());
        assertFalse(((QueueTest) mire.findTestByName("consumer.response")).getSkipReceiveTest());
        assertTrue(mire.findTestByName("example.topic") instanceof TopicTest);
        assertTrue(mire.findTestByName("provider.request") instanceof QueueTest);
    }

    @Test
    public void databaseAndHibernateChecks() {
        // The data source check names the database, and the Hibernate and JPA checks report their
        // start time.
        assertTrue(check("dataSource").getMessage().contains("database:H2"));
        assertTrue(check("sessionFactory").getMessage().startsWith("start time: "));
        assertTrue(check("entityManagerFactory").getMessage().startsWith("start time: "));

        // With no table set the check only needs a connection; a named table must exist, and for a
        // missing one the error message names it.
        DBTest db = new DBTest();
        db.setComponent(ctx.getBean(DataSource.class));
        assertTrue(db.execute().isHealthy());
        db.setTable("ITEM");
        assertTrue(db.execute().isHealthy());
        db.setTable("MISSING");
        assertTrue(db.execute().getError().getMessage().contains("MISSING"));
    }

    @Test
    public void listenerContainersRunningOrNot() throws Exception {
        // 1/1 here is the active consumers out of the configured ones for the topic listener.
        assertTrue(check("topicListener").getMessage().contains("active consumers:1/1"));
        assertTrue(check("Service Provider DMLC").getMessage().startsWith("state: Running\nactive consumers:"));

        // afterPropertiesSet initialises the container without starting it, so it is active but
        // not running and its check is unhealthy; shutdown in finally releases its connection.
        DefaultMessageListenerContainer stopped = new DefaultMessageListenerContainer();
        stopped.setConnectionFactory(ctx.getBean(ConnectionFactory.class));
        stopped.setDestinationName("stopped.queue");
        stopped.afterPropertiesSet();
        try {
            Result r = new MsgLstrContainerTest(stopped, "stopped").execute();
            assertFalse(r.isHealthy());
            assertTrue(r.getMessage().startsWith("Container Active (Not Running)"));
        } finally {
            stopped.shutdown();
        }
    }

    @Test
    public void jmsChecksReachTheBroker() {
        // The queue check sends a test message and receives it back, so both steps report ok.
        assertTrue(check("jmsConnectionFactory").getMessage().startsWith("response time: "));
        Result queue = check("mire.queue");
        assertTrue(queue.getMessage(), queue.isHealthy());
        assertTrue(queue.getMessage(), queue.getMessage().contains("send: ok\nreceive: ok"));
        assertTrue(check("example.topic").getMessage().contains("receive: ok"));
    }

    @Test
    public void brokerDownMakesTheConnectionAndSendQueueKo() {
        // Nothing listens on port 1 of the loopback address, so the connection is refused; a null
        // transaction manager means no transaction.
        ConnectionFactoryTest cft = new ConnectionFactoryTest(new ActiveMQConnectionFactory("tcp://127.0.0.1:1"), "down", null);
        assertFalse(cft.execute().isHealthy());
        QueueTest send = new QueueTest(cft, "down.queue");
        // With the receive skipped the message holds only the send step, which shows the
        // connection error.
        send.setSkipReceiveTest(true);
        Result r = send.execute();
        assertFalse(r.isHealthy());
        assertTrue(r.getMessage(), r.getMessage().contains("send: Connection refused"));
        assertFalse(r.getMessage().contains("receive:"));
    }

    @Test
    public void theTestMessageIsRolledBackWithATransactionManagerOnly() {
        ConnectionFactory cf = ctx.getBean(ConnectionFactory.class);
        JmsTemplate jms = new JmsTemplate(cf);
        // The 500 ms timeout bounds how long each receive waits for the test message.
        jms.setReceiveTimeout(500);
        // With the context's transaction manager the send is rolled back and nothing reaches
        // tx.queue; with null it is sent for real and the plain receive gets it, which also
        // empties the queue.
        for (PlatformTransactionManager tm : new PlatformTransactionManager[] { ctx.getBean(PlatformTransactionManager.class), null }) {
            QueueTest send = new QueueTest(new ConnectionFactoryTest(cf, "cf", tm), "tx.queue");
            send.setSkipReceiveTest(true);
            assertTrue(send.execute().getMessage().contains("send: ok"));
            if (tm != null) {
                assertNull(jms.receive("tx.queue"));
            } else {
                assertNotNull(jms.receive("tx.queue"));
            }
        }
    }
}
