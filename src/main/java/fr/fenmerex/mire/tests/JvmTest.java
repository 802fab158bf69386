package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

/**
 * Recup juste la memoire de la JVM et le nombre de threads actifs.
 * <pre>
 * <bean class="fr.fenmerex.mire.tests.JvmTest" />
 * </pre>
 * 
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 *
 */
public class JvmTest extends AbstractTest<String> {
	/**
	 * Constructeur
	 */
	public JvmTest() {
		super();
		setComponentType("JVM");
		setComponent("JVM");
	}

	/**
	 * {@inheritDoc}
	 */
	public Result check() {
		// Memory values are bytes from Runtime. This check is always healthy and only reports
		// them. activeCount is an estimate for the current thread's group.
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		long activeThreads = Thread.activeCount();

		String message = "free-memory: " + Long.toString(freeMem) + "\n"
			+ "total-memory: " + Long.toString(totalMem) + "\n"
			+ "max-memory: " + Long.toString(Runtime.getRuntime().maxMemory()) + "\n"
			+ "active-threads: " + Long.toString(activeThreads);

		return Result.healthy(message);
	}
}
