/*
 * Tests the run lifecycle of the envelope-based components against the live Mule instance. Most
 * tests feed a run by dropping a file, inserting legacy rows, calling runNow or inserting a
 * trigger row. They then wait on MESSAGE_LOG and check LOG_TABLE, CHECK_TABLE, the
 * runs_per_interface counter and the target tables. drop is also used by FormatTest.
 */
package com.torletix.interfaces;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mule.MuleManager;
import org.mule.config.i18n.MessageFactory;
import org.mule.impl.MuleMessage;
import org.mule.management.mbeans.ComponentService;
import org.mule.umo.MessagingException;
import java.beans.ExceptionListener;

import com.torletix.interfaces.agents.MessageEnvelopeComponentService;
import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.services.RallyService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The interface-run lifecycle of the envelope-based components, run as a user would. */
public class InterfaceRunTest extends MuleTestSupport {

	/**
	 * The file is written under tmp and then moved, so it appears in the inbound folder complete
	 * in one step rather than while it is being written.
	 */
	static void drop(String descriptor, String name, byte[] content) throws Exception {
		File tmp = new File(folder("tmp"), name);
		Files.write(tmp.toPath(), content);
		Files.move(tmp.toPath(), new File(folder("in/" + descriptor), name).toPath());
	}


	/**
	 * queryForInt expects exactly one row with one numeric column.
	 */
	private static int controlCount(String sql) {
		return control.queryForInt(sql);
	}

	@Test
	public void droppedFileIsCopiedAndItsRunLoggedAndCounted() throws Exception {
		drop("FILE_INBOUND", "a.txt", "hola".getBytes());
		final File out = new File(folder("out/FILE_INBOUND"), "a.txt");
		// Polling MESSAGE_LOG is how the test learns that the asynchronous run has ended.
		awaitLogged("INT0010", 1);
		assertArrayEquals("hola".getBytes(), Files.readAllBytes(out.toPath()));
		Map log = logRow("INT0010");
		assertEquals("S", log.get("EXEC_STATUS"));
		assertNotNull(log.get("BEGIN_EXPORT"));
		assertNotNull(log.get("END_EXPORT"));
		// CHECK_TABLE is expected to hold the ID_INTERFACE of the run just logged.
		assertEquals(log.get("ID_INTERFACE"), control.queryForMap("select * from CHECK_TABLE").get("ID_INTERFACE"));
		assertEquals(1, controlCount("select runs from runs_per_interface where interface_code = 'INT0010'"));

		drop("FILE_INBOUND", "b.txt", "chau".getBytes());
		awaitLogged("INT0010", 2);
		assertEquals(2, controlCount("select runs from runs_per_interface where interface_code = 'INT0010'"));
		// Two files mean two runs, each with its own ID_INTERFACE and status 'S'.
		assertEquals(2, controlCount("select count(distinct ID_INTERFACE) from LOG_TABLE where EXEC_STATUS = 'S'"));
	}

	static void insertItem(int id, String name, String company, int batch) {
		legacy.update("insert into PDM_ITEMS (ID, NAME, AMOUNT, COMPANY, STATUS, BATCH) values (?, ?, 10.5, ?, 'N', ?)",
				new Object[] { new Integer(id), name, company, new Integer(batch) });
	}

	@Test
	public void legacyRowsReachSapItemsAndTheirAckRuns() throws Exception {
		// Only the two items of company 1000 are expected in SAP_ITEMS, and only those two source
		// rows end with STATUS 'S'.
		insertItem(1, "uno", "1000", 0);
		insertItem(2, "dos", "1000", 0);
		insertItem(3, "tres", "2000", 0);
		runNow("DB_INBOUND");
		awaitLogged("INT0020", 1);
		Map log = logRow("INT0020");
		assertEquals("S", log.get("EXEC_STATUS"));
		List rows = legacy.queryForList("select ID, NAME, ID_INTERFACE from SAP_ITEMS order by ID");
		assertEquals(2, rows.size());
		assertEquals("dos", ((Map)rows.get(1)).get("NAME"));
		// Each copied row carries the ID_INTERFACE of the run's log row.
		assertEquals(((Number)log.get("ID_INTERFACE")).longValue(), ((Number)((Map)rows.get(1)).get("ID_INTERFACE")).longValue());
		assertEquals(2, legacy.queryForInt("select count(*) from PDM_ITEMS where STATUS = 'S'"));
		assertEquals(2, controlCount("select ROWS_OK from MESSAGE_LOG"));
	}

	@Test
	public void pendingSapRunIsImportedAndClosed() throws Exception {
		RoutingTest.pendingSapRun(500, "INT0030", 2);
		// Every LOG_TABLE row is set to 'S' before the run, and SAP_EXPORT gets an extra row 499
		// for another interface.
		control.update("update LOG_TABLE set EXEC_STATUS = 'S'");
		control.update("insert into SAP_EXPORT values (499, 'OTHER', 1)");
		runNow("CONTROL_OUTBOUND");
		awaitLogged("INT0030", 1);
		Map log = logRow("INT0030");
		assertEquals("S", log.get("EXEC_STATUS"));
		assertNotNull(log.get("BEGIN_IMPORT"));
		assertNotNull(log.get("END_IMPORT"));
		// After the import, CHECK_TABLE is empty and the two pending rows sit in PDM_IMPORT under
		// id 500.
		assertEquals(0, controlCount("select count(*) from CHECK_TABLE"));
		assertEquals(2, legacy.queryForInt("select count(*) from PDM_IMPORT where ID_INTERFACE = 500"));

		// A second run has nothing new to log, so a fixed sleep replaces awaitLogged. The
		// unchanged counts show the closed run was not imported again.
		runNow("CONTROL_OUTBOUND");
		Thread.sleep(1000);
		assertEquals(1, controlCount("select runs from runs_per_interface where interface_code = 'INT0030'"));
		assertEquals(1, controlCount("select count(*) from MESSAGE_LOG"));
	}

	@Test
	public void runWithoutRowsEndsSuccessfullyAndIsLogged() throws Exception {
		runNow("DB_INBOUND");
		awaitLogged("INT0020", 1);
		assertEquals("S", logRow("INT0020").get("EXEC_STATUS"));
		assertEquals(1, controlCount("select count(*) from MESSAGE_LOG where INTERFACE_CODE = 'INT0020'"));
		assertEquals(0, controlCount("select ROWS_WITH_ERROR from MESSAGE_LOG"));
	}

	@Test
	public void refusedRowFailsTheRunAndIsCounted() throws Exception {
		insertItem(1, "uno", "1000", 0);
		// The second name is expected to be refused, which fails the run while the first row still
		// reaches SAP_ITEMS.
		insertItem(2, "un nombre demasiado largo", "1000", 0);
		runNow("DB_INBOUND");
		awaitLogged("INT0020", 1);
		assertEquals("F", logRow("INT0020").get("EXEC_STATUS"));
		Map logged = control.queryForMap("select * from MESSAGE_LOG");
		assertEquals(1, ((Number)logged.get("ROWS_OK")).intValue());
		assertEquals(1, ((Number)logged.get("ROWS_WITH_ERROR")).intValue());
		assertEquals(1, legacy.queryForInt("select count(*) from SAP_ITEMS"));
	}

	@Test
	public void stepFailingInsideTheComponentFailsTheRunOnceAndConsumesTheFile() throws Exception {
		// The second data row has two fields for three header columns.
		drop("MMI0090", "e.txt", "LIFNR\tEKORG\tNAME1\n100\t1010\tA\n200\t2010\nEND\n".getBytes());
		awaitLogged("MMI0090", 1);
		assertEquals("F", logRow("MMI0090").get("EXEC_STATUS"));
		assertEquals(1, controlCount("select ROWS_WITH_ERROR from MESSAGE_LOG"));
		assertEquals(1, controlCount("select runs from runs_per_interface where interface_code = 'MMI0090'"));
		// After the sleep, the inbound folder is expected empty and LOG_TABLE to hold one row, so
		// the failed file is consumed rather than picked up again.
		Thread.sleep(1500);
		assertEquals(0, folder("in/MMI0090").list().length);
		assertEquals(1, controlCount("select count(*) from LOG_TABLE"));
	}

	@Test
	public void triggerRowColumnsResolveTheLegacyQuery() throws Exception {
		insertItem(1, "uno", "1000", 7);
		insertItem(2, "dos", "1000", 8);
		// There is no runNow here: the trigger row alone is expected to start the run. Only item
		// 1, whose BATCH matches 7, is copied.
		legacy.update("insert into PDM_TRIGGER (ID, BATCH, PROCESSED) values (1, 7, 'N')");
		awaitLogged("INT0025", 1);
		assertEquals("S", logRow("INT0025").get("EXEC_STATUS"));
		assertEquals(1, legacy.queryForInt("select ID from SAP_ITEMS"));
		assertEquals("S", legacy.queryForObject("select PROCESSED from PDM_TRIGGER", String.class));
		assertEquals("S", legacy.queryForObject("select STATUS from PDM_ITEMS where ID = 1", String.class));
	}

	@Test
	public void envelopeComponentsAreRegisteredWithRunNowAndTheOthersAsComponentServices() throws Exception {
		// Components with runNow are registered under MessageEnvelopeComponentService, and the
		// others under Mule's ComponentService.
		assertEquals(MessageEnvelopeComponentService.class.getName(), jmx().getObjectInstance(componentName("DB_INBOUND")).getClassName());
		assertEquals(ComponentService.class.getName(), jmx().getObjectInstance(componentName("SIMPLE_CONTROL")).getClassName());
	}

	@Test
	public void uncontrolledRunTouchesNoControlTable() throws Exception {
		drop("FILE_COPY", "c.txt", "sin control".getBytes());
		awaitLogged("INT0015", 1);
		assertEquals("sin control", new String(Files.readAllBytes(new File(folder("out/FILE_COPY"), "c.txt").toPath())));
		// The copy still adds the MESSAGE_LOG row that awaitLogged waits on and counts the run,
		// but writes nothing to LOG_TABLE or CHECK_TABLE.
		assertEquals(0, controlCount("select count(*) from LOG_TABLE"));
		assertEquals(0, controlCount("select count(*) from CHECK_TABLE"));
		assertEquals(1, controlCount("select runs from runs_per_interface where interface_code = 'INT0015'"));
	}

	@Test
	public void onlyTheFirstFailingRowEndsTheRunAndTheLastOneLogsIt() throws Exception {
		RallyService rallyService = (RallyService)MuleManager.getInstance().getContainerContext().getComponent("rallyService");
		Long id = rallyService.beginInbound("INT0099", new Long(1000), "PDM", "SAP");
		MessageEnvelope envelope = new MessageEnvelope(id, "INT0099", MessageEnvelope.interfaceType.INBOUND, "PDM", "SAP", "AR", new Long(1000));
		envelope.setControlRun(Boolean.TRUE);
		// The envelope expects two rows, so one rejected row fails the run without ending it.
		envelope.getStats().setNumberOfRowsToBeProcessed(2);
		ExceptionListener listener = MuleManager.getInstance().lookupModel("interfaces").getExceptionListener();
		listener.exceptionThrown(new MessagingException(MessageFactory.createStaticMessage("fila rechazada"), new MuleMessage(envelope)));
		assertEquals("F", logRow("INT0099").get("EXEC_STATUS"));
		// The first rejection marks the run 'F', and no MESSAGE_LOG row exists yet.
		assertEquals(0, controlCount("select count(*) from MESSAGE_LOG"));
		// Clearing the status lets the test show that the second rejection does not write 'F'
		// again.
		control.update("update LOG_TABLE set EXEC_STATUS = null");
		listener.exceptionThrown(new MessagingException(MessageFactory.createStaticMessage("fila rechazada"), new MuleMessage(envelope)));
		assertNull(logRow("INT0099").get("EXEC_STATUS"));
		assertEquals(1, controlCount("select runs from runs_per_interface where interface_code = 'INT0099'"));
		// The second rejection completes the two expected rows, so the run is counted once and
		// logged with two errors.
		assertEquals(2, controlCount("select ROWS_WITH_ERROR from MESSAGE_LOG"));
	}
}
