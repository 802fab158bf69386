/*
 * Builds a GenericWebApplicationContext by hand with a JNDI data source that is never looked up,
 * an in-JVM ActiveMQ connection factory, service consumers and providers, JMS templates, a REST
 * client and REST services, then a HealthCheckRegistry and a MireConfiguration. The tests check
 * which checks MireConfiguration registers for these beans, under which names and with which send
 * or receive steps. The context is static and shared; lookups go through findTestByName,
 * findTestByComponent or the registry itself. One test builds its own MireConfiguration with
 * explicit checks and the defaults disabled.
 */
package fr.fenmerex.mire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.health.HealthCheckRegistry;

import fr.fenmerex.mire.jms.ConnectionFactoryTest;
import fr.fenmerex.mire.jms.QueueTest;
import fr.fenmerex.mire.jms.TopicTest;
import fr.fenmerex.mire.tests.DataSourceTest;
import fr.fenmerex.mire.tests.FileSystemTest;
import fr.fenmerex.mire.tests.RestServiceTest;
import fr.fenmerex.s4p.jms.SynchronousJmsTemplate;
import fr.fenmerex.s4p.rest.client.RestTemplate;
import fr.fenmerex.s4p.rest.service.RestService;
import fr.fenmerex.services.consumer.ServiceConsumer;
import fr.fenmerex.services.provider.ServiceProvider;

import java.util.Arrays;
import java.util.TreeSet;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.jndi.JndiObjectFactoryBean;
import org.springframework.stereotype.Controller;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The checks MireConfiguration registers for the beans of a web context, and its explicit checks.
 */
public class MireConfigurationTest {

    /**
     * The controller value makes the service's check name "ordersService" rather than its bean
     * name "orders".
     */
    @Controller("ordersService")
    public static class OrdersService implements RestService {
    }

    /**
     * With no controller value this service's check takes its bean name, "stock".
     */
    @Controller
    public static class StockService implements RestService {
    }

    /**
     * Not annotated at all, yet still found as a REST service under its bean name "prices".
     */
    public static class PricesService implements RestService {
    }

    /**
     * The vm URL starts an embedded broker inside the JVM with no persistence and no JMX; every
     * JMS bean below shares it.
     */
    private static final ConnectionFactory CF = new ActiveMQConnectionFactory(
            "vm://mire-test?broker.persistent=false&broker.useJmx=false");

    private static GenericWebApplicationContext ctx;

    private static MireConfiguration mire;

    /**
     * A consumer and a provider whose templates and container are no beans of their own, a provider
     * whose are, and templates that only name their destination.
     */
    @BeforeClass
    public static void start() {
        // The consumer sends on svc.request and receives on svc.response, which sets which of the
        // two queue checks skips the receive.
        SynchronousJmsTemplate consumerTemplate = new SynchronousJmsTemplate();
        consumerTemplate.setConnectionFactory(CF);
        consumerTemplate.setDefaultDestination(new ActiveMQQueue("svc.request"));
        consumerTemplate.setResponseDestination(new ActiveMQQueue("svc.response"));
        ServiceConsumer consumer = new ServiceConsumer();
        consumer.setJmsTemplate(consumerTemplate);

        // The provider's container and reply template are set only on the provider, not as beans,
        // so their checks have to be found through the provider.
        DefaultMessageListenerContainer dmlc = new DefaultMessageListenerContainer();
        dmlc.setConnectionFactory(CF);
        dmlc.setDestination(new ActiveMQQueue("prov.request"));
        ServiceProvider provider = new ServiceProvider();
        provider.setMessageListenerContainer(dmlc);
        provider.setResponseJmsTemplate(new JmsTemplate(CF));
        provider.getResponseJmsTemplate().setDefaultDestination(new ActiveMQQueue("prov.response"));

        // Like a bean or JNDI look-up, it hands back a queue whose name is equal to, not the same String as, the one asked for
        DestinationResolver resolver = (session, name, pubSub) -> new ActiveMQQueue(new String(name));
        // The catalog's container and reply template are beans as well as provider parts, so two
        // sources register a check for the same destination name.
        DefaultMessageListenerContainer catalogListener = new DefaultMessageListenerContainer();
        catalogListener.setConnectionFactory(CF);
        catalogListener.setDestinationName("catalog.request");
        catalogListener.setDestinationResolver(resolver);
        JmsTemplate catalogReplies = new JmsTemplate(CF);
        catalogReplies.setDefaultDestinationName("catalog.reply");
        catalogReplies.setDestinationResolver(resolver);
        ServiceProvider catalog = new ServiceProvider();
        catalog.setMessageListenerContainer(catalogListener);
        catalog.setResponseJmsTemplate(catalogReplies);
        // Templates that give only a destination name; the news one is pub/sub, so it gets a topic
        // check instead of a queue check.
        JmsTemplate invoices = new JmsTemplate(CF);
        invoices.setDefaultDestinationName("shop.invoices");
        JmsTemplate news = new JmsTemplate(CF);
        news.setDefaultDestinationName("shop.news");
        news.setPubSubDomain(true);

        RestTemplate client = new RestTemplate();
        client.setName("ordersClient");

        ctx = new GenericWebApplicationContext();
        AnnotationConfigUtils.registerAnnotationConfigProcessors(ctx);
        // With lookupOnStartup false and a proxy interface the bean is a DataSource proxy that
        // doesn't touch JNDI until used, so the context starts with no JNDI server.
        ctx.registerBean("ds", JndiObjectFactoryBean.class, bd -> bd.getPropertyValues().add("jndiName", "jdbc/orders")
                .add("proxyInterface", DataSource.class).add("lookupOnStartup", false));
        ctx.registerBean("cf", ConnectionFactory.class, () -> CF);
        ctx.registerBean("consumer", ServiceConsumer.class, () -> consumer);
        ctx.registerBean("provider", ServiceProvider.class, () -> provider);
        ctx.registerBean("catalogListener", DefaultMessageListenerContainer.class, () -> catalogListener);
        ctx.registerBean("catalogReplies", JmsTemplate.class, () -> catalogReplies);
        ctx.registerBean("catalog", ServiceProvider.class, () -> catalog);
        ctx.registerBean("invoices", JmsTemplate.class, () -> invoices);
        ctx.registerBean("news", JmsTemplate.class, () -> news);
        ctx.registerBean("client", RestTemplate.class, () -> client);
        ctx.registerBean("orders", OrdersService.class);
        ctx.registerBean("stock", StockService.class);
        ctx.registerBean("prices", PricesService.class);
        ctx.registerBean(HealthCheckRegistry.class);
        ctx.registerBean(MireConfiguration.class);
        ctx.refresh();
        mire = ctx.getBean(MireConfiguration.class);
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    private static QueueTest queue(String name) {
        return (QueueTest) mire.findTestByName(name);
    }

    @Test
    public void explicitChecksAreNamedAndDefaultsCanBeDisabled() throws Exception {
        // A configuration built outside any context: afterPropertiesSet registers only the given
        // tests, as the defaults are disabled.
        MireConfiguration explicit = new MireConfiguration();
        explicit.setHealthCheckRegistry(new HealthCheckRegistry());
        FileSystemTest tmp = new FileSystemTest();
        tmp.setComponentName("tmp");
        explicit.setTests(Arrays.asList(new RestServiceTest(null), tmp, new RestServiceTest(null)));
        explicit.setEnableDefaultTests(false);
        explicit.afterPropertiesSet();
        String name = RestServiceTest.class.getName();
        // A test with a component name keeps it; each unnamed one gets its class name and a suffix
        // counting from 1 in list order.
        assertEquals(new TreeSet<String>(Arrays.asList("tmp", name + "_1", name + "_2")),
                explicit.getHealthCheckRegistry().getNames());
    }

    @Test
    public void aDataSourceIsNamedByItsJndiNameAndCanBeLookedUp() {
        // The data source check is named after its JNDI name, not its bean name, and a check can
        // also be found from the component it tests.
        assertTrue(mire.findTestByName("jdbc/orders") instanceof DataSourceTest);
        assertTrue(mire.findTestByComponent(CF) instanceof ConnectionFactoryTest);
    }

    @Test
    public void serviceConsumerQueues() {
        assertTrue(queue("svc.request").getSkipReceiveTest());
        assertFalse(queue("svc.response").getSkipReceiveTest());
    }

    @Test
    public void serviceProviderQueuesAndContainer() {
        // The provider receives requests, so its request queue check receives, while its reply
        // queue is only sent to.
        assertFalse(queue("prov.request").getSkipReceiveTest());
        assertTrue(queue("prov.response").getSkipReceiveTest());
        // The provider's listener container gets its own check under this name.
        assertTrue(mire.getHealthCheckRegistry().getNames().contains("Service Provider DMLC"));
        assertFalse(queue("catalog.request").getSkipReceiveTest());
        assertTrue(queue("catalog.reply").getSkipReceiveTest());
        // catalog.reply's check, registered first for its template, is the registry's, and no longer receives
        assertFalse(mire.getHealthCheckRegistry().runHealthCheck("catalog.reply").getMessage().contains("receive"));
    }

    @Test
    public void aTemplateNamingItsDestinationGetsAQueueCheckUnlessPubSub() {
        // A template naming only its destination gets a queue check that both sends and receives.
        String message = mire.getHealthCheckRegistry().runHealthCheck("shop.invoices").getMessage();
        assertTrue(message, message.contains("send: ok\nreceive: ok"));
        assertTrue(mire.findTestByName("shop.news") instanceof TopicTest);
    }

    @Test
    public void restClientsAndServices() {
        assertTrue(mire.getHealthCheckRegistry().getNames().containsAll(Arrays.asList("ordersClient", "ordersService", "stock", "prices")));
        // The service check for ordersService passes, and the client check reports its health
        // check state in its message.
        assertTrue(mire.getHealthCheckRegistry().runHealthCheck("ordersService").isHealthy());
        assertTrue(mire.getHealthCheckRegistry().runHealthCheck("ordersClient").getMessage().startsWith("healthcheck"));
    }
}
