/*
 * Shared base of the Mule tests. startMule builds one Mule instance per JVM and opens the control
 * and legacy databases and a JMX connection. emptyTables clears both databases before every test.
 * The helpers trigger components over JMX, poll MESSAGE_LOG and return a run's single output file.
 */
package com.torletix.interfaces;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.mule.MuleManager;
import org.mule.config.builders.MuleXmlConfigurationBuilder;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts Mule once per test JVM with the project's configuration, its data folder in a temporary
 * folder, and empties every table before each test.
 */
public abstract class MuleTestSupport {

	/**
	 * These fields are static so every test class in the JVM shares one Mule instance; a non-null
	 * dataDir marks it as started.
	 */
	protected static File dataDir;
	protected static JdbcTemplate control;
	protected static JdbcTemplate legacy;
	private static MBeanServerConnection jmx;

	@BeforeClass
	public static synchronized void startMule() throws Exception {
		if (dataDir != null) {
			return;
		}
		dataDir = Files.createTempDirectory("rally").toFile();
		// System properties are set before the configuration is built. rally.sftp.port is the
		// property RallySftpClient reads.
		System.setProperty("rally.data", dataDir.getAbsolutePath());
		int port = freePort();
		System.setProperty("jmx.port", String.valueOf(port));
		System.setProperty("rally.ftp.port", String.valueOf(freePort()));
		System.setProperty("rally.sftp.port", String.valueOf(freePort()));
		new MuleXmlConfigurationBuilder().configure("mule-config.xml");
		control = new JdbcTemplate((DataSource)MuleManager.getInstance().getContainerContext().getComponent("controlDataSource"));
		legacy = new JdbcTemplate((DataSource)MuleManager.getInstance().getContainerContext().getComponent("legacyDataSource"));
		// Uses the same port that was stored in jmx.port.
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/server"));
		jmx = connector.getMBeanServerConnection();
	}

	/**
	 * Binding port 0 lets the system pick a free port, which is read and then released for the
	 * configuration to use.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Before
	public void emptyTables() {
		empty(control);
		empty(legacy);
	}

	private static void empty(JdbcTemplate db) {
		// Deletes every row of every table in the PUBLIC schema, so each test starts from empty
		// tables; the quotes keep table names as stored.
		List tables = db.queryForList("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'PUBLIC'");
		for (Iterator it = tables.iterator(); it.hasNext();) {
			db.execute("delete from \"" + ((Map)it.next()).get("TABLE_NAME") + "\"");
		}
	}

	/** Calls runNow on the component's MBean, as a JMX client would. */
	protected static void runNow(String component) throws Exception {
		// The null arguments and signature invoke runNow with no parameters.
		jmx.invoke(componentName(component), "runNow", null, null);
	}

	protected static ObjectName componentName(String component) throws Exception {
		// ObjectName.quote escapes the component name, so any character may appear in it.
		return new ObjectName("Mule.RALLY:type=org.mule.Component,name=" + ObjectName.quote(component));
	}

	protected static MBeanServerConnection jmx() {
		return jmx;
	}

	protected static File folder(String path) {
		File folder = new File(dataDir, path);
		// Creates the folder on first use.
		folder.mkdirs();
		return folder;
	}

	protected static void waitFor(Callable condition) throws Exception {
		// Polls up to 100 times every 200 ms, about 20 seconds, then fails with 'timed out'.
		for (int i = 0; i < 100; i++) {
			if (((Boolean)condition.call()).booleanValue()) {
				return;
			}
			Thread.sleep(200);
		}
		assertTrue("timed out", false);
	}

	/** Waits until the log table holds count envelopes of the interface. */
	protected static void awaitLogged(final String interfaceCode, final int count) throws Exception {
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(control.queryForInt("select count(*) from MESSAGE_LOG where INTERFACE_CODE = ?",
						new Object[] { interfaceCode }) == count);
			}
		});
	}

	/** Waits for the run of the interface to end 'S' and returns the only file it wrote. */
	protected static File output(String descriptor, String interfaceCode) throws Exception {
		awaitLogged(interfaceCode, 1);
		assertEquals("S", logRow(interfaceCode).get("EXEC_STATUS"));
		File[] files = folder("out/" + descriptor).listFiles();
		// Exactly one file is required, so callers delete each output before the next run of the
		// same descriptor.
		assertEquals(1, files.length);
		return files[0];
	}

	protected static Map logRow(String interfaceCode) {
		return control.queryForMap("select * from LOG_TABLE where INTERFACE_CODE = ?", new Object[] { interfaceCode });
	}
}
