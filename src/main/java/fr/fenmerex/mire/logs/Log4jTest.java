/*
 * Reports Log4j error and warning counts over the last 5 minutes, 30 minutes and current day as a
 * health-check message. The constructor reuses the counting appender already on the root logger,
 * or attaches one, and check() reads it.
 */
package fr.fenmerex.mire.logs;

import com.codahale.metrics.health.HealthCheck;

import fr.fenmerex.mire.tests.AbstractTest;

import org.apache.log4j.LogManager;

/**
 * Test le nombre d'erreurs et d'avertissements remontes dans les logs par
 * Log4j au cours des 5 et 30 dernieres minutes et de la journee.
 */
public class Log4jTest extends AbstractTest<String> {

	private MessageCountingAppender errorCountingAppender;

	public Log4jTest() {
		errorCountingAppender = (MessageCountingAppender) LogManager
				.getRootLogger().getAppender(
						MessageCountingAppender.APPENDER_NAME);

		// Null means no appender with that name is attached yet; once added, later instances find
		// and share this one.
		if (errorCountingAppender == null) {
			errorCountingAppender = new MessageCountingAppender();
			LogManager.getRootLogger().addAppender(errorCountingAppender);
		}
		setComponent("Log4j");
		setComponentType("Logging");
		setComponentName("Log4j");
	}

	@Override
	public HealthCheck.Result check() {
		MessageCount errCnt = errorCountingAppender.getErrorCount();
		MessageCount wrnCnt = errorCountingAppender.getWarningCount();
		StringBuilder sb = new StringBuilder();
		sb.append("errors (5min/30min/1j):   ").append(
				errCnt.getPeriod1() + "/").append(errCnt.getPeriod2() + "/")
				.append(errCnt.getToday());
		sb.append("\n");
		sb.append("warnings (5min/30min/1j): ").append(
				wrnCnt.getPeriod1() + "/").append(wrnCnt.getPeriod2() + "/")
				.append(wrnCnt.getToday());
		sb.append("\n");

		// Always healthy: counts are only reported, e.g. "3/7/12" means 3 in 5 min, 7 in 30 min,
		// 12 today.
		return HealthCheck.Result.healthy(sb.toString());
	}

}
