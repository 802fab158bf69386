package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;

/**
 * Test d'un {@link SessionFactory} d'Hibernate.
 * Cela permet de recuperer les stats d'hibernate et la verification que la session factory soit toujours ouverte. 
 * <pre>
 * <bean class="fr.fenmerex.mire.tests.HbnSsnFactoryFactoryTest">
 * <property name="target">
 *     <bean class="org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean">
 *         ...
 *     </bean>
 * </property>
 * </bean>
 * </pre>
 * 
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 */
public class HbnSsnFactoryTest extends AbstractTest<SessionFactory> {

	/**
	 * Constructeur
	 */
	public HbnSsnFactoryTest(SessionFactory sf, String beanId) {
		// The bean id becomes the component name in the report.
		super();
		setComponentName(beanId);
		setComponentType("HibernateSessionFactory");
		setComponent(sf);
		
	}

	/**
	 * {@inheritDoc}
	 */
	public Result check() {
		String message = null;
	
		SessionFactory ssnFactory = getComponent();
		try {
			// Day first, two-digit year, with milliseconds.
			DateFormat df = new SimpleDateFormat("dd/MM/yy' 'HH:mm:ss.SSS");
			Statistics stats = ssnFactory.getStatistics();
			// Statistics are reported only when enabled on the factory. Otherwise a fixed message
			// is used, but the session probe below still runs.
			if (stats.isStatisticsEnabled()) {
				long startTm = stats.getStartTime();
				long txCnt = stats.getTransactionCount();
				long txOkCnt = stats.getSuccessfulTransactionCount();
				long qryExCnt = stats.getQueryExecutionCount();
				long qryExMxTm = stats.getQueryExecutionMaxTime();
				message = "start time: " + df.format(startTm) + "\n"
						+ "tx ok count/tx count: " + txOkCnt + "/" + txCnt + ",\n"
						+ "qry cnt: " + qryExCnt + ", qry max time: " + qryExMxTm;
			} else {
				message = "no stats available!";
			}
			// Opening and closing a session is the real probe. A HibernateException from it or
			// from the statistics fails the check; other exceptions are not caught here.
			Session ssn = ssnFactory.openSession();
			ssn.close();
		}  catch (HibernateException e) {
			return Result.unhealthy(e);
		}
		return Result.healthy(message);
	}
}
