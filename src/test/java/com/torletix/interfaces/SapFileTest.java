/*
 * Tests outbound runs that import a fixed-width SAP material file, read either from a local folder
 * or over FTP. startServers runs once before the class and starts an FTP and an SFTP server on
 * loopback, with ports taken from system properties. Both servers serve the same temporary tree,
 * so a file written under root/sap/out is visible to both. Each test stages a pending run with
 * pendingSapRun, places a file and starts the descriptor. It then checks the log status, the
 * imported rows and, for FTP, that the file moved to sap/out/arch.
 */
package com.torletix.interfaces;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Outbound runs that read the file SAP exported, from a folder or over FTP, archiving FTP files over SFTP. */
public class SapFileTest extends MuleTestSupport {

	/**
	 * Temporary tree shared by both servers; awaitArchived checks files under it directly on disk.
	 */
	private static File root;
	private static FtpServer ftp;
	private static SshServer sftp;

	@BeforeClass
	public static void startServers() throws Exception {
		// The archive folder is created up front, since the FTP tests expect files to appear
		// there.
		root = Files.createTempDirectory("sap").toFile();
		new File(root, "sap/out/arch").mkdirs();
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Integer.getInteger returns null when the property is missing, so rally.ftp.port must be
		// set or intValue throws.
		listener.setPort(Integer.getInteger("rally.ftp.port").intValue());
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("sap");
		user.setPassword("sap");
		user.setHomeDirectory(root.getAbsolutePath());
		// Write permission lets the sap user change files under its home, not only read them.
		user.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		ftpFactory.getUserManager().save(user);
		ftp = ftpFactory.createServer();
		ftp.start();
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setPort(Integer.getInteger("rally.sftp.port").intValue());
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Accepts only the name and password sap, the same credentials as the FTP user.
		sftp.setPasswordAuthenticator((name, password, session) -> "sap".equals(name) && "sap".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The SFTP file system is rooted at the FTP user's home directory, so both servers see one
		// tree.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sftp.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ftp.stop();
		sftp.stop();
	}

	/**
	 * Two fixed-width rows, with the material padded to 18 characters and the quantity to 12.
	 * MAT-2 carries quantity 4, which a test reads back as an integer.
	 */
	private static final String MATERIALS = "MAT-1             2.5         \nMAT-2             4           \n";

	/**
	 * Waits until the file shows up in the archive folder, then requires it to be gone from
	 * sap/out, so a copy left behind fails the test.
	 */
	private static void awaitArchived(final String name) throws Exception {
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(new File(root, "sap/out/arch/" + name).exists());
			}
		});
		assertFalse(new File(root, "sap/out/" + name).exists());
	}

	@Test
	public void fileFromTheFolderIsImported() throws Exception {
		// Run 800 has no SAP_EXPORT lines, so every row checked below must come from the file.
		RoutingTest.pendingSapRun(800, "MMI0100", 0);
		// The OTRO row in AAA001.txt must never be imported; only MAT001's two rows count.
		Files.write(new File(folder("in/SAP_FILE_IN"), "AAA001.txt").toPath(), "OTRO              1           \n".getBytes());
		Files.write(new File(folder("in/SAP_FILE_IN"), "MAT001.txt").toPath(), MATERIALS.getBytes());
		runNow("SAP_FILE_IN");
		awaitLogged("MMI0100", 1);
		Map log = logRow("MMI0100");
		assertEquals("S", log.get("EXEC_STATUS"));
		assertEquals(0, control.queryForInt("select count(*) from CHECK_TABLE"));
		assertEquals(2, legacy.queryForInt("select count(*) from SAP_MATERIALS where ID_INTERFACE = 800"));
		assertEquals(4, legacy.queryForInt("select QUANTITY from SAP_MATERIALS where MATERIAL = 'MAT-2'"));
		assertEquals(0, legacy.queryForInt("select count(*) from SAP_MATERIALS where MATERIAL = 'OTRO'"));
		// Removed at the end in case it is still in the folder, so later runs of this descriptor
		// do not find it.
		new File(folder("in/SAP_FILE_IN"), "AAA001.txt").delete();
	}

	@Test
	public void fileFromFtpIsImportedAndArchived() throws Exception {
		RoutingTest.pendingSapRun(801, "MMI0110", 0);
		Files.write(new File(root, "sap/out/MAT002.txt").toPath(), MATERIALS.getBytes());
		runNow("SAP_FTP_IN");
		awaitLogged("MMI0110", 1);
		assertEquals("S", logRow("MMI0110").get("EXEC_STATUS"));
		assertEquals(2, legacy.queryForInt("select count(*) from SAP_MATERIALS where ID_INTERFACE = 801"));
		awaitArchived("MAT002.txt");
	}

	@Test
	public void failingRowFromFtpFailsTheRunAndTheFileIsArchived() throws Exception {
		RoutingTest.pendingSapRun(802, "MMI0110", 0);
		// A non-numeric quantity makes the row fail, so the run ends 'F', yet the file must still
		// be archived.
		Files.write(new File(root, "sap/out/MAT003.txt").toPath(), "MAT-1             mucho       \n".getBytes());
		runNow("SAP_FTP_IN");
		awaitLogged("MMI0110", 1);
		assertEquals("F", logRow("MMI0110").get("EXEC_STATUS"));
		awaitArchived("MAT003.txt");
	}

	@Test
	public void noFileToReadEndsTheRunAsNoData() throws Exception {
		// Nothing is written to the folder, so the run finds no file. It must still end 'S' and
		// import no rows.
		RoutingTest.pendingSapRun(803, "MMI0100", 0);
		runNow("SAP_FILE_IN");
		awaitLogged("MMI0100", 1);
		assertEquals("S", logRow("MMI0100").get("EXEC_STATUS"));
		assertEquals(0, legacy.queryForInt("select count(*) from SAP_MATERIALS"));
	}
}
