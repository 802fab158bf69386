/*
 * Runs single checks that need no Spring context: JVM figures, file system, HTTP connection, REST
 * client health and Log4j error counting. A JDK HttpServer on a free loopback port answers each
 * request with the status code named by its path, so the HTTP and REST checks can be driven
 * through each outcome. A TemporaryFolder rule gives each test fresh directories and files. The
 * Log4j test also sets a message counter's fields by reflection to check how errors are counted
 * across minute buckets.
 */
package fr.fenmerex.mire.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.health.HealthCheck.Result;
import com.sun.net.httpserver.HttpServer;

import fr.fenmerex.mire.logs.Log4jTest;
import fr.fenmerex.mire.logs.MessageCounter;
import fr.fenmerex.mire.logs.MessageCountingAppender;
import fr.fenmerex.s4p.rest.client.RestTemplate;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The checks that need no Spring context.
 */
public class ChecksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HttpServer server;

    private static String base;

    /** Answers /200, /401, /404, /500 with that code; /400 with a JSON error. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is the status to answer: "/404" answers 404; a path that isn't a number
            // makes parseInt throw inside the handler.
            int code = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            byte[] body = (code == 400 ? "{\"code\":\"E42\",\"message\":\"bad order\"}" : "UP").getBytes();
            exchange.getResponseHeaders().add("Content-Type", code == 400 ? "application/json" : "text/plain");
            // The body length is known, so it is sent as the fixed content length before the body
            // is written.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void jvmFigures() {
        String message = new JvmTest().execute().getMessage();
        assertTrue(message, message.startsWith("free-memory: ") && message.contains("\nactive-threads: "));
    }

    private Result fileSystem(File dir) {
        FileSystemTest test = new FileSystemTest();
        test.setComponent(dir.getPath());
        // With testWrite on, the check also tries to write in the directory, not only that it
        // exists.
        test.setTestWrite(true);
        return test.execute();
    }

    @Test
    public void fileSystemDirectory() throws Exception {
        File dir = tmp.newFolder();
        assertTrue(fileSystem(dir).isHealthy());
        // A name that doesn't exist and a plain file each give their own message, built from the
        // path.
        assertEquals(dir + "x doesn't exists", fileSystem(new File(dir + "x")).getMessage());
        File file = tmp.newFile();
        assertEquals(file + " should be a directory", fileSystem(file).getMessage());
    }

    @Test
    public void fileSystemNotWritable() throws Exception {
        File dir = tmp.newFolder();
        dir.setWritable(false);
        // Skips the test when the directory stays writable after setWritable(false), as for the
        // root user.
        Assume.assumeFalse("root writes everywhere", dir.canWrite());
        assertEquals(dir + " is not writable", fileSystem(dir).getMessage());
    }

    private Result http(String url) {
        HTTPConnectionTest test = new HTTPConnectionTest();
        test.setComponent(url);
        // The 2000 ms timeout keeps a failing connection from hanging the test.
        test.setTimeout(2000);
        return test.execute();
    }

    @Test
    public void httpConnection() {
        assertTrue(http(base + "200").isHealthy());
        // 404 and 401 are reported by their HttpURLConnection constant names, other error codes by
        // number, and an unparsable URL by the malformed URL message.
        assertEquals("HTTP_NOT_FOUND", http(base + "404").getMessage());
        assertEquals("HTTP_UNAUTHORIZED", http(base + "401").getMessage());
        assertEquals("error code: 500", http(base + "500").getMessage());
        assertTrue(http("nowhere").getMessage().startsWith("Mauvaise URL de test:  nowhere ("));
    }

    private Result rest(String url) {
        RestTemplate client = new RestTemplate();
        client.setHealthUrl(url);
        return new RestTemplateTest(client).execute();
    }

    @Test
    public void restClientHealth() {
        assertEquals("UP", rest(base + "200").getMessage());
        assertEquals("500, Internal Server Error", rest(base + "500").getMessage());
        // For a JSON error body the message adds the error's code and message after the status.
        assertEquals("400, E42, bad order", rest(base + "400").getMessage());
        // A client with no health URL isn't called: the check passes and says it is disabled.
        Result disabled = rest(null);
        assertTrue(disabled.isHealthy());
        assertEquals("healthcheck est désactivé", disabled.getMessage());
    }

    @Test
    public void log4jCountsErrorsAndWarnings() {
        // Removes any counting appender left by an earlier test, so the counts below cover only
        // the messages logged here.
        LogManager.getRootLogger().removeAppender(MessageCountingAppender.APPENDER_NAME);
        Log4jTest test = new Log4jTest();
        Logger logger = Logger.getLogger("orders");
        logger.fatal("fatal");
        logger.error("error");
        logger.warn("warning");
        logger.info("info");
        // Fatal and error both count as errors (2), warn as a warning (1), and info isn't counted,
        // the same in each of the three periods.
        assertEquals("errors (5min/30min/1j):   2/2/2\nwarnings (5min/30min/1j): 1/1/1\n", test.execute().getMessage());

        // 2 errors in the last ms of the previous minute; the current minute's bucket still holds 7 from an hour ago
        MessageCounter counter = new MessageCounter();
        // minute is the number of whole minutes since the epoch; (minute + 59) % 60 is the
        // previous minute's bucket, for example 59 when minute % 60 is 0.
        long minute = System.currentTimeMillis() / 60000;
        ReflectionTestUtils.setField(counter, "lastErrorTime", minute * 60000 - 1);
        ReflectionTestUtils.setField(counter, "lastErrorSegment", (int) ((minute + 59) % 60));
        int[] segments = (int[]) ReflectionTestUtils.getField(counter, "errorsPerSegment");
        segments[(int) ((minute + 59) % 60)] = 2;
        segments[(int) (minute % 60)] = 7;
        // The last error was one millisecond before the current minute began, so the 7 in the
        // current bucket is treated as stale and only the 2 are counted.
        assertEquals(2, counter.getMessageCount().getPeriod1());
    }
}
