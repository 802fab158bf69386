package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

/**
 * Dummy test de la bdd à effectuer avec le table de nom {@link #table}.
 * Pour chaque container, le {@link #table} est optionel
 * le {@link #table} est utilisé pour faire un "select count(*) from" dont le résultat est ignoré
 * 
 * <pre>
 * &lt;bean&gt;
 *   &lt;class&gt;fr.fenmerex.mire.tests.DBTest&lt;/class&gt;
 *    &lt;property name="component"&gt;
 *      &lt;bean class="org.apache.commons.dbcp.BasicDataSource"&gt;
 *          &lt;property name="driverClassName" value="$<!--// -->{jdbc.driver}" /&gt;
 *          &lt;property name="url" value="$<!--// -->{jdbc.url}" /&gt;
 *          &lt;property name="username" value="$<!--// -->{jdbc.username}" /&gt;
 *          &lt;property name="password" value="$<!--// -->{jdbc.password}" /&gt;
 *      &lt;/bean&gt;
 *  &lt;/property&gt;
 *  &lt;property name="table" value="workflow" /&gt;
 * &lt;/bean&gt;
 * </pre>
 * 
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 */
public class DBTest extends AbstractTest<DataSource> {

	/** nom du table de test */
	private String table;

	/**
	 * Constructeur
	 */
	public DBTest() {
		super();
		setComponentType("DBTest");
	}

	/**
	 * {@inheritDoc}
	 */
	public Result check() {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getComponent().getConnection();
			// Without a table name the check only proves that a connection can be obtained; no
			// query is sent.
			if (table != null) {
				ps = con.prepareStatement("select count(*) from " + table);
				// The count is never read; only whether the query runs decides the result.
				rs = ps.executeQuery();
			}
			con.close();
		} catch (Exception e) {
			// Any failure, from getting the connection to running the query, is reported as
			// unhealthy with its exception.
			return Result.unhealthy(e);			
		} finally {
			// Each close has its own try so that a null resource or a failing close does not stop
			// the others from being closed.
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				ps.close();
			} catch (Exception e) {
			}
			try {
				con.close();
			} catch (Exception e) {
			}
		}
		return Result.healthy();
	}
	/**
	 * Setter property table
	 * 
	 * @param table
	 */
	public void setTable(String table) {
		this.table = table;
	}
	/**
	 * Getter property table
	 * 
	 * @return table
	 */
	public String getTable() {
		return table;
	}
}
