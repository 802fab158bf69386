package fr.fenmerex.mire;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import fr.fenmerex.mire.jms.ConnectionFactoryTest;
import fr.fenmerex.mire.jms.QueueTest;
import fr.fenmerex.mire.jms.TopicTest;
import fr.fenmerex.mire.providers.ServiceConsumerTestsProvider;
import fr.fenmerex.mire.tests.AbstractTest;
import fr.fenmerex.mire.tests.DataSourceTest;
import fr.fenmerex.mire.tests.JvmTest;
import fr.fenmerex.mire.tests.MsgLstrContainerTest;
import fr.fenmerex.mire.tests.RestServiceTest;
import fr.fenmerex.mire.tests.RestTemplateTest;
import fr.fenmerex.s4p.jms.SynchronousJmsTemplate;
import fr.fenmerex.s4p.rest.client.RestTemplate;
import fr.fenmerex.s4p.rest.service.RestService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.HierarchicalBeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.ClassUtils;

/**
 * Il s'agit du Bean Spring de configuration du mire.<br>
 * L'objet contient la déclaration des différents healthCheck du management ; ie de tout ce que l'on peut/souhaite
 * vérifier.
 * <p>
 * Les définitions de contrôles fonctionnels (avec service) ne sont pas gérées dans cette classe mais dans des
 * implémentations de {@link CheckupTestsProvider}. On peut définir plusieurs de ces providers.
 * <p>
 * Chaque test est enregistré auprès de la healthCheckRegistry ainsi que dans une MAP.
 * <p>
 * Ce Bean doit obligatoirement être déclaré dans un contexte Spring (par exemple via une annotation <code>@Component</code>
 * ).
 */
public class MireConfiguration implements ApplicationContextAware, InitializingBean {

    /* La registre des controles */
    @Inject
    protected HealthCheckRegistry registry;

    /**
     * La map des tests ou des AbstractHealthCheck<br>
     * Conservée en parallèle du registre pour retrouver les tests par nom ou par composant.
     */
    private final HashMap<String, HealthCheck> healthChecks = new HashMap<>();

    protected Logger logger = LoggerFactory.getLogger(MireConfiguration.class);

    /**
     * Set only when registering the default tests throws; it stays null after a clean start or
     * when default tests are disabled.
     */
    protected Throwable initialisationError;

    /**
     * Permet d'ajouter un test au registry pour qu'il soit executé.
     * @param testName le nom du test (clé de la map).
     * @param healthCheck le controle à executer.
     */
    public void register(String testName, HealthCheck healthCheck) {
        // The map keeps the last check put under a name, so findTestByName sees the latest one
        // registered for that key.
        registry.register(testName, healthCheck);
        healthChecks.put(testName, healthCheck);
    }

    /**
     * Permet d'ajouter un test au registry pour qu'il soit executé.
     * @param testName
     *            le nom du test (clé de la map).
     * @param healthCheck
     *            le controle à executer.
     */
    void register(String testName, AbstractTest<?> healthCheck) {
        registry.register(testName, healthCheck);
        healthChecks.put(testName, healthCheck);
    }

    public HealthCheckRegistry getHealthCheckRegistry() {
        return registry;
    }

    public void setHealthCheckRegistry(HealthCheckRegistry healthCheckRegistry) {
        this.registry = healthCheckRegistry;
    }

    /**
     * (non-Javadoc)
     * @see InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {

        // Explicit tests are registered first and still are when default tests are disabled. An
        // AbstractTest is keyed by its component name.
        List<HealthCheck> tests = getTests();
        if (tests != null) {
            int i = 1;
            for (HealthCheck check : tests) {
                if (check instanceof AbstractTest) {
                    AbstractTest<?> abstractTest = (AbstractTest<?>) check;
                    register(abstractTest.getComponentName(), abstractTest);
                } else {
                    // The counter grows only for checks that are not AbstractTest. For
                    // [AbstractTest, Foo, Foo] the keys are the component name, then Foo_1 and
                    // Foo_2, each with the full class name.
                    register(check.getClass().getName() + "_" + i++, check);
                }
            }
        }

        // This skips everything below, including the JVM, datasource, JMS, provider and REST
        // checks.
        if (!isEnableDefaultTests()) {
            return;
        }
        // A failure stops the remaining registrations, but checks already registered stay. The
        // error is stored rather than rethrown, so context startup continues.
        try {
            // Controle de la JVM
            register("JVM", new JvmTest());

            // On récupère d'abord les transaction managers
            Map<String, PlatformTransactionManager> txManagers = BeanFactoryUtils.beansOfTypeIncludingAncestors(
                    applicationContext, PlatformTransactionManager.class);

            // Contrôle les datasources
            String[] datasources = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(applicationContext,
                    DataSource.class);

            for (int i = 0; i < datasources.length; i++) {
                DataSource ds = (DataSource) applicationContext.getBean(datasources[i]);
                DataSourceTest tst = new DataSourceTest();
                tst.setComponent(ds);

                // The key is the JNDI name when the bean definition has one, otherwise the bean
                // name. The context must be a ConfigurableApplicationContext.
                tst.setComponentName(getJndiNameFromFactoryBean((ConfigurableApplicationContext) applicationContext,
                        datasources[i]));
                register(tst.getComponentName(), tst);

            }

            // Connection factories are registered before templates and listener containers,
            // because those look up their factory's test by identity with findTestByComponent.
            if (isApplicationUsesJms()) {
                // Ici on est dans le cas où l'application d'intégration se sert de JMS
                // On va chercher les ressources JMS du context Spring et si elles existent
                // on va tenter de les diagnostiquer..

                // Contrôle les CF ainsi que les listener avant d'aller controler les queues
                String[] connectionFs = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(applicationContext,
                        ConnectionFactory.class);

                Collection<ConnectionFactoryTest> cfts = new ArrayList<ConnectionFactoryTest>();

                for (int i = 0; i < connectionFs.length; i++) {
                    ConnectionFactory cf = (ConnectionFactory) applicationContext.getBean(connectionFs[i]);
                    // This is null when no JmsTransactionManager manages this exact factory
                    // instance.
                    PlatformTransactionManager txMngr = findTxManagerForConnectionFactory(txManagers, cf);
                    ConnectionFactoryTest cft = new ConnectionFactoryTest(cf,
                            getJndiNameFromFactoryBean((ConfigurableApplicationContext) applicationContext,
                                    connectionFs[i]), txMngr);
                    cfts.add(cft);
                    register(cft.getComponentName(), cft);
                }

                String[] tplts = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(applicationContext,
                        JmsTemplate.class);
                for (int i = 0; i < tplts.length; i++) {
                    JmsTemplate tmplt = (JmsTemplate) applicationContext.getBean(tplts[i]);
                    // on retrouve le test de la connection factory utilisée par le template
                    ConnectionFactoryTest cfTest = (ConnectionFactoryTest) findTestByComponent(tmplt.getConnectionFactory());
                    if (tmplt instanceof SynchronousJmsTemplate) {
                        // s'il y a une "receive destination" on ajoute un control sur cette queue...
                        String rspQueueName = null;
                        // The response destination is cast to Queue, so it must be a queue.
                        Queue rspQ = (Queue) ((SynchronousJmsTemplate) tmplt).getResponseDestination();
                        if (rspQ != null) {
                            rspQueueName = rspQ.getQueueName();
                        } else {
                            rspQueueName = ((SynchronousJmsTemplate) tmplt).getResponseDestinationName();
                        }
                        // A response queue is received from, so its receive test is kept.
                        addQueueTest(rspQueueName, cfTest, false);

                        // il existe aussi une send destination
                        Queue sendQ = (Queue) tmplt.getDefaultDestination();
                        String sendQName = null;
                        if (sendQ != null) {
                            sendQName = sendQ.getQueueName();
                        } else {
                            sendQName = tmplt.getDefaultDestinationName();
                        }
                        // A send queue only gets messages sent to it, so a new test for it skips
                        // the receive check.
                        addQueueTest(sendQName, cfTest, true);
                    }
                    // recuperation de la queue/topic par défaut
                    // for emission
                    // With only a destination name, the pub-sub flag decides, as for the listener containers.
                    else if (tmplt.getDefaultDestination() instanceof Queue
                            || (tmplt.getDefaultDestination() == null && !tmplt.isPubSubDomain())) {
                        Queue queue = (Queue) tmplt.getDefaultDestination();
                        String queueName = null;
                        if (queue != null) {
                            queueName = queue.getQueueName();
                        } else {
                            queueName = tmplt.getDefaultDestinationName();
                        }
                        addQueueTest(queueName, cfTest, false);
                    } else {
                        // A défaut on a un topic!!!
                        Topic topic = (Topic) tmplt.getDefaultDestination();
                        if (topic != null) {
                            addTopicTest(topic, cfTest);
                        } else {
                            String topicName = tmplt.getDefaultDestinationName();
                            addTopicTest(topicName, cfTest);
                        }
                    }
                }

                String[] dmlcs = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(applicationContext,
                        DefaultMessageListenerContainer.class);
                // Pour chaque listener container, on ajoute un test sur la destination associée
                for (int i = 0; i < dmlcs.length; i++) {
                    DefaultMessageListenerContainer dmlc = (DefaultMessageListenerContainer) applicationContext
                            .getBean(dmlcs[i]);
                    Destination d = dmlc.getDestination();

                    ConnectionFactoryTest cfTest = (ConnectionFactoryTest) findTestByComponent(dmlc
                            .getConnectionFactory());
                    String destName = null;
                    if (d != null) {
                        if (d instanceof Queue) {
                            destName = ((Queue) d).getQueueName();
                            addQueueTest(destName, cfTest, false);
                        } else {
                            addTopicTest((Topic) d, cfTest);
                        }
                    } else {
                        destName = dmlc.getDestinationName();
                        // With only a destination name, the pub-sub flag decides between a topic
                        // test and a queue test.
                        if (dmlc.isPubSubDomain()) {
                            addTopicTest(destName, cfTest);
                        } else {
                            addQueueTest(destName, cfTest, false);
                        }
                    }
                    // Creation du monitoring du listener!
                    register(dmlcs[i], new MsgLstrContainerTest(dmlc, dmlcs[i]));
                }
            }

            // Récupération des healthCheck spécifiques propres à l'application elle même
            // fournis par les CheckupTestsProvider ; chacun d'eux retourne sa liste de Check
            // d'intégration!
            addTestsFromTestProviders(applicationContext);

            // The REST checks are only added when the client RestTemplate class can be loaded, so
            // applications without it skip them.
            if (ClassUtils.isPresent("fr.fenmerex.s4p.rest.client.RestTemplate", MireConfiguration.class.getClassLoader())) {
                addRESTHealthChecks(applicationContext);
            }

            logger.info("initilised!");
        } catch (Throwable ex) {
            logger.error("Erreur d'initialisation de tests: ", ex);
            this.initialisationError = ex;
        }
    }

    public HealthCheck findTestByName(String name) {
        return healthChecks.get(name);
    }

    /**
     * Components are compared by identity, not equals. If several tests share a component, which
     * one is returned depends on HashMap order. Returns null if none matches.
     */
    public AbstractTest findTestByComponent(Object component) {

        Iterator<HealthCheck> it = healthChecks.values().iterator();
        while (it.hasNext()) {
            Object tst = it.next();
            if ((tst instanceof AbstractTest<?>) && (((AbstractTest<?>) tst).getComponent() == component)) {
                return (AbstractTest<?>) tst;
            }
        }
        return null;
    }

    /**
     * Ajout d'un control sur une queue si pas encore défini par ailleurs!
     * @param queueName
     *            le nom de la queue.
     * @param cfTest
     *            La connection factory associée à la queue.
     * @param isSendQueue
     *            vrai s'il s'agit d'une queue d'émission.
     */
    private void addQueueTest(String queueName, ConnectionFactoryTest cfTest, boolean isSendQueue) {

        // First checks that not already defined :
        QueueTest qtest = (QueueTest) findTestByName(queueName);
        // The name must be unused or belong to a QueueTest; otherwise the cast above throws, and
        // the catch in afterPropertiesSet stops registration.
        if (qtest != null) {
            if (qtest.getConnectionFactory() == null) {
                // on a trouvé une queue déjà définie, sans connection Factory...
                // on va affecter aussi la co factory !
                qtest.setConnectionFactory(cfTest.getComponent());
                qtest.setTransactionManager(cfTest.getTransactionManager());
            }
            // A queue first seen as a send queue gets its receive check back when it is later seen
            // as a receive queue, unless isSpringConfigured is true.
            if (!qtest.isSpringConfigured() && !isSendQueue) {
                // On autorise la vérification de la réception sur la queue ...
                qtest.setSkipReceiveTest(false);
            }
        } else {
            // On ne connaît pas encore la queue, on crée donc une mire
            qtest = new QueueTest(cfTest, queueName);
            if (isSendQueue) {
                // C'est une queue d'émission il n'y a donc pas lieu de verifier la reception de messages dessus
                qtest.setSkipReceiveTest(true);
            }
            register(qtest.getComponentName(), qtest);
        }
    }

    private void addTopicTest(String topicName, ConnectionFactoryTest cfTest) {

        // First checks that not already defined :
        TopicTest qtest = (TopicTest) findTestByName(topicName);
        // The same reuse rule as for queues, without any receive flag.
        if (qtest != null) {
            if (qtest.getConnectionFactory() == null) {
                // on a trouvé un topic déjà défini, sans connection Factory...
                // on va affecter aussi la co factory !
                qtest.setConnectionFactory(cfTest.getComponent());
                qtest.setTransactionManager(cfTest.getTransactionManager());
            }
        } else {
            // On ne connaît pas encore le topic, on crée donc une mire
            qtest = new TopicTest(cfTest, topicName);
            register(qtest.getComponentName(), qtest);
        }
    }

    private void addTopicTest(Topic topic, ConnectionFactoryTest cfTest) {

        TopicTest qtest;
        // If the topic name cannot be read, only this topic is skipped after logging.
        try {
            // First checks that not already defined :
            qtest = (TopicTest) findTestByName(topic.getTopicName());

        } catch (JMSException e) {
            logger.error(e.getMessage(), e);
            return;
        }
        if (qtest != null) {
            if (qtest.getConnectionFactory() == null) {
                // on a trouvé un topic déjà défini, sans connection Factory...
                // on va affecter aussi la co factory !
                qtest.setConnectionFactory(cfTest.getComponent());
                qtest.setTransactionManager(cfTest.getTransactionManager());
            }
        } else {
            // On ne connaît pas encore le topic, on crée donc une mire
            qtest = new TopicTest(cfTest, topic);
            register(qtest.getComponentName(), qtest);
        }
    }

    /**
     * Enregistre les tests ({@link AbstractTest}) retournés par un provider.
     * @param webApplicationContext
     *            le contexte Spring de l'application.
     * @param testsProvider
     *            le provider de tests.
     */
    private void addTestsFromTestProviders(ApplicationContext webApplicationContext, CheckupTestsProvider testsProvider) {

        // Every element must be an AbstractTest, or the cast throws. A null list throws on
        // iteration.
        List tests = testsProvider.getTests(webApplicationContext);
        for (Object tstO : tests) {
            AbstractTest<?> tst = (AbstractTest<?>) tstO;
            register(tst.getComponentName(), tst);
        }
    }

    /**
     * Enregistre les tests des consommateurs de services de l'application, puis ceux du provider de services
     * s'il est présent dans le classpath.
     */
    private void addTestsFromTestProviders(ApplicationContext webApplicationContext) {
        // The consumer provider always runs and is given this configuration.
        ServiceConsumerTestsProvider consumerTstProvider = new ServiceConsumerTestsProvider(this);
        addTestsFromTestProviders(webApplicationContext, consumerTstProvider);

        // Anything thrown while loading, instantiating or running the optional provider is only
        // logged at info. Tests it registered before failing stay.
        try {
            Class<?> cl = Thread.currentThread().getContextClassLoader().loadClass(
                    "fr.fenmerex.mire.providers.ServiceProviderTestsProvider");

            addTestsFromTestProviders(webApplicationContext,
                    (CheckupTestsProvider) cl.getConstructor(MireConfiguration.class).newInstance(this));

        } catch (Exception e) {
            // le provider de services est optionnel : on se contente d'une trace
            logger.info("ServiceProvider could not be used! (" + e.getMessage() + ")");
        }
    }

    /**
     * Find and load rest services healthChecks (provider and consumer) from spring config
     * @param webApplicationContext
     */
    private void addRESTHealthChecks(ApplicationContext webApplicationContext) {
        // REST Services consumption

        String[] beans = BeanFactoryUtils
                .beanNamesForTypeIncludingAncestors(webApplicationContext, RestTemplate.class);
        for (String b : beans) {
            RestTemplate rt = (RestTemplate) webApplicationContext.getBean(b);
            // Each RestTemplate check is keyed by the template's own name.
            register(rt.getName(), new RestTemplateTest(rt));
        }

        beans = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(webApplicationContext, RestService.class);
        for (String b : beans) {
            RestService rs = (RestService) webApplicationContext.getBean(b);
            Controller cAnn = AnnotationUtils.findAnnotation(rs.getClass(), Controller.class);
            // Each RestService check is keyed by the value of its @Controller annotation, else by its bean name.
            register(cAnn != null && !cAnn.value().isEmpty() ? cAnn.value() : b, new RestServiceTest(rs));
        }
    }

    /**
     * Permet de trouver le transaction manager associé à une connection factory.
     * @param txManagers
     *            la liste des txMngr déjà chargés.
     * @param ressource
     *            la ressource utilisée par le template/containerListener.
     * @return Le transaction manager découvert pour gérer les transactions de cette ressource ou null si non trouvé.
     */
    private PlatformTransactionManager findTxManagerForConnectionFactory(
            Map<String, PlatformTransactionManager> txManagers, Object ressource) {
        // Seuls les JmsTransactionManager sont pris en compte
        Iterator<Map.Entry<String, PlatformTransactionManager>> it = txManagers.entrySet().iterator();
        // The first JmsTransactionManager whose factory is the same instance wins. Other
        // transaction manager types are ignored.
        while (it.hasNext()) {
            Map.Entry<String, PlatformTransactionManager> e = it.next();
            if (e.getValue() instanceof JmsTransactionManager) {
                JmsTransactionManager txm = (JmsTransactionManager) (e.getValue());
                ConnectionFactory cf = txm.getConnectionFactory();
                if (cf == ressource) {
                    return txm;
                }
            }
        }
        return null;
    }

    /**
     * Retourne le jndi name d'une ressource Spring.
     * @param ctx
     *            le contexte Spring par rapport à la définition du bean.
     * @param beanName
     *            le nom de la ressource.
     * @return le nom JNDI ou sinon, le nom de la ressource Spring.
     */
    private String getJndiNameFromFactoryBean(ConfigurableApplicationContext ctx, String beanName) {
        BeanDefinition bd = getBeanDefinitionIncludingAncestors(ctx.getBeanFactory(), beanName);
        PropertyValue jndi = bd != null ? bd.getPropertyValues().getPropertyValue("jndiName") : null;
        // A jndiName may be a plain String, a TypedStringValue when set through a placeholder, or
        // some other object, which is rendered with toString.
        if (jndi != null) {
            Object jndiPropVal = jndi.getValue();
            if (jndiPropVal instanceof String) {
                return (String) jndi.getValue();
            } else if (jndiPropVal instanceof TypedStringValue) {
                // Si la propriété est gérée via un PropertyPlaceHolder, la valeur de la propriété est un
                // TypedStringValue!
                return ((TypedStringValue) jndiPropVal).getValue();
            } else {
                return jndiPropVal.toString();
            }
        }
        // Definitions without a jndiName are keyed by their bean name.
        return beanName;
    }

    /**
     * Returns the BeanDefinition with the specified name, traversing ancestors if necessary.
     * @param beanFactory
     *            the AppContext to retrieve the bean definition from
     * @param name
     *            the name of the bean to retrieve the bean definition for
     * @return the BeanDefinition, or null if there is no bean with the given name defined in any of the ancestor
     *         factories
     */
    private BeanDefinition getBeanDefinitionIncludingAncestors(BeanFactory beanFactory, String name) {
        // This walks up the parents until a listable factory defines the name. A factory that is
        // not listable is passed over, and the result is null at the root.
        while (beanFactory != null) {
            try {
                if (beanFactory instanceof ConfigurableListableBeanFactory) {
                    return ((ConfigurableListableBeanFactory) beanFactory).getBeanDefinition(name);
                }
            } catch (NoSuchBeanDefinitionException ignored) {
            }
            if (!(beanFactory instanceof HierarchicalBeanFactory)) {
                break;
            } else {
                beanFactory = ((HierarchicalBeanFactory) beanFactory).getParentBeanFactory();
            }
        }
        return null;
    }

    /**
     * null means the JMS classes have not been probed yet; the result is cached after the first
     * call.
     */
    private Boolean applicationUsesJms = null;

    private boolean isApplicationUsesJms() {
        // JMS checks need both the JMS API and Spring's JmsTemplate to be loadable from the
        // context class loader.
        if (applicationUsesJms == null) {
            try {
                Thread.currentThread().getContextClassLoader().loadClass("javax.jms.ConnectionFactory");
                Thread.currentThread().getContextClassLoader().loadClass("org.springframework.jms.core.JmsTemplate");
                applicationUsesJms = true;
            } catch (ClassNotFoundException ex) {
                applicationUsesJms = false;
            }
        }
        return applicationUsesJms;
    }

    private ApplicationContext applicationContext;

    /**
     * (non-Javadoc)
     * @see ApplicationContextAware#setApplicationContext(ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    private List<HealthCheck> tests;

    public void setTests(List<HealthCheck> tests) {
        this.tests = tests;
    }

    public List<HealthCheck> getTests() {
        return tests;
    }

    /**
     * Default tests are enabled unless this is set to false.
     */
    private boolean enableDefaultTests = true;

    public void setEnableDefaultTests(boolean enableDefaultTests) {
        this.enableDefaultTests = enableDefaultTests;
    }

    public boolean isEnableDefaultTests() {
        return enableDefaultTests;
    }

}
