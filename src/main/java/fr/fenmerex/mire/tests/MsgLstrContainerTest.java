package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Test d'un {@link DefaultMessageListenerContainer}.
 * 
 * <pre>
 * <bean class="fr.fenmerex.mire.tests.DefaultMessageListenerContainerFactoryTest">
 * <property name="target">
 * 		<bean class="org.springframework.jms.listener.DefaultMessageListenerContainer>
 * 			...
 * 		</bean>
 * </property>>
 * </bean>
 * </pre>
 * 
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 */
public class MsgLstrContainerTest extends AbstractTest<DefaultMessageListenerContainer> {

	/**
	 * Constructeur
	 */
	public MsgLstrContainerTest(DefaultMessageListenerContainer dmlc, String beanId) {
		super();
		setComponentName(beanId);
		setComponentType("DefaultMessageListenerContainer");
		setComponent(dmlc);
	}

	/**
	 * {@inheritDoc}
	 */
	public Result check() {
		// Only a running container is healthy. An active one that is not running gets an extra
		// note, and one neither running nor active fails with the counts alone.
		boolean health = false;
		String msg = "";
		DefaultMessageListenerContainer dmlc = getComponent();

		if (dmlc.isRunning()) {
			health = true;
		} else if (dmlc.isActive()) {
			msg += "Container Active (Not Running)\n";
		}

		// Both counts share the same maximum, e.g. "active consumers:2/5" when max concurrent
		// consumers is 5.
		msg += "\n"
			+ "active consumers:" + dmlc.getActiveConsumerCount() + "/" + dmlc.getMaxConcurrentConsumers() + "\n"
			+ "scheduled consumers:" + dmlc.getScheduledConsumerCount() + "/" + dmlc.getMaxConcurrentConsumers() + "\n"
			+ "paused tasks:" + dmlc.getPausedTaskCount();

		return health ? Result.healthy(msg) : Result.unhealthy(msg);
	}
}
