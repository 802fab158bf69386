package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import java.io.File;

/**
 * Test d'un dossier sur le système d'exploitation.
 * 
 * <pre>
 * 	<bean class="fr.fenmerex.mire.tests.FileSystemTest">
 *     <property name="component" value="${mon.dossier}" />
 * </bean>
 * </pre>
 * 
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 */
public class FileSystemTest extends AbstractTest<String> {

	/** Test que le dossier soit modifiable*/
	private boolean testWrite;
	
	/**
	 * {@inheritDoc}
	 */
	public Result check() {
		// The component is a directory path. The checks go from existence to writability and stop
		// at the first failure, so the message names that failure.
		File base = new File(getComponent());
		String path = getComponent();
		if (!base.exists())
			return Result.unhealthy(path + " doesn't exists");
		if (!base.isDirectory())
			return Result.unhealthy(path + " should be a directory");
		if (!base.canRead())
			return Result.unhealthy(path + " is not readable");
		// Writability is checked only when testWrite is set, and it defaults to false.
		if (testWrite && !base.canWrite())
			return Result.unhealthy(path + " is not writable");
		return Result.healthy();
	}

	/**
	 * Setter si le fichier doit être modifiable.
	 * 
	 * @param b
	 * true => le fichier doit être modifiable
	 * false (défaut) => le fichier peut être en lecture seule
	 */
	public void setTestWrite(boolean b) {
		this.testWrite = b;
	}
}
