/*
 * Checks a JDBC DataSource by opening a connection and reading its database metadata, then closing
 * the connection whatever happens. Success gives a healthy result. When detailed is set, the
 * message lists the product and driver names and versions, the default transaction isolation as a
 * constant name, and the elapsed time. Any exception while connecting or reading metadata makes
 * the result unhealthy.
 */
package fr.fenmerex.mire.tests;

import com.codahale.metrics.health.HealthCheck;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

/**
 * Test d'une {@link DataSource} SQL
 * Detail:
 * DatabaseProductName,
 * DatabaseProductVersion,
 * DatabaseDriverName,
 * DatabaseDriverVersion,
 * TransactionIsolation
 * 
 * <pre>
 * <bean class="fr.fenmerex.mire.tests.DataSourceTest">
 *   <property name="component" value="dynamicDataSource" />
 * </bean>
 * </pre>
 * <table border='1'>
 *   <tr><td colspan="2">Codes resultat</td></tr>
 *   <tr><td>ok</td><td>En cas de succ&egrave;s</td></tr>
 *   <tr><td>ko</td><td>En cas d'echec</td></tr>
 * </table>
 */
public class DataSourceTest extends AbstractTest<DataSource> {
	/**
	 * Constructeur
	 */
	public DataSourceTest() {
		setComponentType("DataSource");
	}
	/**
	 * {@inheritDoc}
	 */
	public Result check() {
		// Stays null unless detailed is set, so a plain check returns healthy with no message.
		String message = null;
		Connection connection = null;
		try {
			// Taken before getConnection, so the reported time covers connecting and all metadata
			// reads, in milliseconds.
			long t = System.currentTimeMillis();
			connection = getComponent().getConnection();
			DatabaseMetaData mdata = connection.getMetaData();
			String dbname = mdata.getDatabaseProductName();
			String dbver = mdata.getDatabaseProductVersion();
			String drvname = mdata.getDriverName();
			String drvver = mdata.getDriverVersion();
			int txis = mdata.getDefaultTransactionIsolation();
			if (detailed) {
				StringBuilder sb = new StringBuilder();
				sb.append("database:").append(dbname).append("\n");
				sb.append("db. version: ").append(dbver).append("\n\n");
				sb.append("driver: ").append(drvname).append("\n");
				sb.append("drv. version: ").append(drvver).append("\n\n");

				// Kept when the isolation level matches none of the five Connection constants.
				String txIsStr = "???";

				switch (txis) {
					case Connection.TRANSACTION_NONE :
						txIsStr = "TRANSACTION_NONE";
						break;
					case Connection.TRANSACTION_READ_UNCOMMITTED :
						txIsStr = "TRANSACTION_READ_UNCOMMITTED";
						break;
					case Connection.TRANSACTION_READ_COMMITTED :
						txIsStr = "TRANSACTION_READ_COMMITTED";
						break;
					case Connection.TRANSACTION_REPEATABLE_READ :
						txIsStr = "TRANSACTION_REPEATABLE_READ";
						break;
					case Connection.TRANSACTION_SERIALIZABLE :
						txIsStr = "TRANSACTION_SERIALIZABLE";
						break;
					default :
						break;
				}

				sb.append("tx isolation: ").append(txIsStr).append("\n\n");
				sb.append("test response time: ").append(System.currentTimeMillis() - t);
				message = sb.toString();
			}
		} catch (Exception e) {
			return Result.unhealthy(e);
		} finally {
			// The null check covers getConnection throwing before assignment; close errors are
			// swallowed so they cannot change the result already chosen.
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
			}
		}
		return Result.healthy(message);
	}
}
