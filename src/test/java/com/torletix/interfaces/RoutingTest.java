/*
 * Drives routing descriptors end to end against the control and legacy databases. Each test seeds
 * rows in one schema and starts a run, either by dropping a file or by calling runNow. It then
 * waits until the expected rows or log entries appear before asserting. awaitRows and
 * pendingSapRun are static so the SAP file and trip tests can reuse them. pendingSapRun stages the
 * control-side state that an outbound SAP run reads. Assertions such as queryForInt on MESSAGE_LOG
 * or queryForMap on a log table need exactly one row there, so each test depends on those tables
 * starting without other rows.
 */
package com.torletix.interfaces;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Simple components, pre-outbound-router statements and the routers, run as a user would. */
public class RoutingTest extends MuleTestSupport {


	/**
	 * Hands waitFor a condition that is true only when the legacy table holds exactly count rows,
	 * so both too few and too many rows keep it false. The name is pasted into the SQL, so it must
	 * be a bare table name.
	 */
	static void awaitRows(final String legacyTable, final int count) throws Exception {
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(legacy.queryForInt("select count(*) from " + legacyTable) == count);
			}
		});
	}

	/**
	 * Stages one pending SAP-to-PDM run under company '1000': a LOG_TABLE row with both export
	 * timestamps set, a matching CHECK_TABLE row, and rows SAP_EXPORT lines numbered from 1. For
	 * example, rows 2 gives MAT-1 with 1 and MAT-2 with 2. Rows 0 stages a run with nothing to
	 * export, as the no-rows tests and the file tests need.
	 */
	static void pendingSapRun(int id, String interfaceCode, int rows) {
		control.update("insert into LOG_TABLE (ID_INTERFACE, COMPANY_CODE, INTERFACE_CODE, SOURCE_SYS, TARGET_SYS, BEGIN_EXPORT, END_EXPORT)"
				+ " values (?, '1000', ?, 'SAP', 'PDM', sysdate, sysdate)", new Object[] { new Integer(id), interfaceCode });
		control.update("insert into CHECK_TABLE values (?, '1000', ?, 'SAP', 'PDM')", new Object[] { new Integer(id), interfaceCode });
		for (int i = 1; i <= rows; i++) {
			control.update("insert into SAP_EXPORT values (?, ?, ?)", new Object[] { new Integer(id), "MAT-" + i, new Integer(i) });
		}
	}

	@Test
	public void simpleControlQueryRowsReachTheLegacyTable() throws Exception {
		// Only run 1 has status 'F'. Run 2 with 'S' must not reach FAILED_RUNS, which the exact
		// count of one checks.
		control.update("insert into LOG_TABLE (ID_INTERFACE, INTERFACE_CODE, EXEC_STATUS) values (1, 'INT0010', 'F')");
		control.update("insert into LOG_TABLE (ID_INTERFACE, INTERFACE_CODE, EXEC_STATUS) values (2, 'INT0010', 'S')");
		InterfaceRunTest.drop("SIMPLE_CONTROL", "go.txt", new byte[] { 1 });
		awaitRows("FAILED_RUNS", 1);
		assertEquals(1, legacy.queryForInt("select ID_INTERFACE from FAILED_RUNS"));
	}

	@Test
	public void simpleDbQueryAndAckTakeTheTriggerRow() throws Exception {
		// Items 1 and 2 share the last argument 5 and item 3 has 6. The trigger row below names
		// batch 5, so exactly two items are expected to move.
		InterfaceRunTest.insertItem(1, "uno", "1000", 5);
		InterfaceRunTest.insertItem(2, "dos", "1000", 5);
		InterfaceRunTest.insertItem(3, "tres", "1000", 6);
		// The trigger row starts with PROCESSED 'N'; the last assertion checks that the ack has
		// set it to 'S'.
		legacy.update("insert into SIMPLE_TRIGGER (ID, BATCH, PROCESSED) values (1, 5, 'N')");
		awaitRows("SAP_ITEMS", 2);
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(legacy.queryForInt("select count(*) from PDM_ITEMS where STATUS = 'S'") == 2);
			}
		});
		// Item 3, outside batch 5, keeps status 'N'.
		assertEquals("N", legacy.queryForObject("select STATUS from PDM_ITEMS where ID = 3", String.class));
		assertEquals("S", legacy.queryForObject("select PROCESSED from SIMPLE_TRIGGER", String.class));
	}

	@Test
	public void oncePerMessageStatementTakesTheFirstRow() throws Exception {
		InterfaceRunTest.insertItem(10, "diez", "3000", 0);
		InterfaceRunTest.insertItem(11, "once", "3000", 0);
		// Two items are queued but the statement runs once per message, so PDM_BATCH_LOG gets one
		// row. queryForMap fails unless exactly one row exists, and that row must carry item 10's
		// id and name while both items still reach SAP_ITEMS.
		runNow("PRE_ONCE");
		awaitLogged("INT0040", 1);
		Map log = legacy.queryForMap("select * from PDM_BATCH_LOG");
		assertEquals(10, ((Number)log.get("FIRST_ID")).intValue());
		assertEquals("diez", log.get("NAME"));
		assertEquals(2, legacy.queryForInt("select count(*) from SAP_ITEMS"));
		assertEquals("S", logRow("INT0040").get("EXEC_STATUS"));
	}

	@Test
	public void mmi0230StatementRunsOncePerBomHeader() throws Exception {
		// Five lines over three distinct MATNR and STLAL pairs: A/01 twice, A/02 once and B/02
		// twice. So three header rows are expected, with index 1 being A/02 and index 2 being B/02
		// in the order the query returns them.
		String[][] bom = { { "A", "01" }, { "A", "01" }, { "A", "02" }, { "B", "02" }, { "B", "02" } };
		for (int i = 0; i < bom.length; i++) {
			legacy.update("insert into PDM_BOM values (?, 'P1', ?, ?, 1)", new Object[] { bom[i][0], bom[i][1], "C" + i });
		}
		runNow("MMI0230");
		awaitLogged("MMI0230", 1);
		List headers = legacy.queryForList("select MATNR, STLAL from BOM_HEADER_LOG");
		assertEquals(3, headers.size());
		assertEquals("A", ((Map)headers.get(1)).get("MATNR"));
		assertEquals("02", ((Map)headers.get(1)).get("STLAL"));
		assertEquals("B", ((Map)headers.get(2)).get("MATNR"));
		assertEquals(5, legacy.queryForInt("select count(*) from SAP_BOM"));
		// All five lines are copied to SAP_BOM and the source table ends empty.
		assertEquals(0, legacy.queryForInt("select count(*) from PDM_BOM"));
	}

	@Test
	public void dbOutputRouterSplitterRoutesTheEnvelopeRows() throws Exception {
		InterfaceRunTest.insertItem(20, "veinte", "4000", 0);
		InterfaceRunTest.insertItem(21, "veintiuno", "4000", 0);
		runNow("DBSPLIT_INBOUND");
		awaitLogged("INT0044", 1);
		assertEquals(2, legacy.queryForInt("select count(*) from SAP_ITEMS"));
		assertEquals("S", logRow("INT0044").get("EXEC_STATUS"));
		// MESSAGE_LOG must hold one row, whose ROWS_OK counts the two routed items.
		assertEquals(2, control.queryForInt("select ROWS_OK from MESSAGE_LOG"));
	}

	@Test
	public void dbOutputRouterSplitterRoutesItsControlQueryRows() throws Exception {
		// Run 600 has two SAP_EXPORT lines. Both must land in PDM_IMPORT under the same id,
		// END_IMPORT must be set and the CHECK_TABLE row removed.
		pendingSapRun(600, "INT0045", 2);
		runNow("DBSPLIT_OUTBOUND");
		awaitLogged("INT0045", 1);
		assertEquals(2, legacy.queryForInt("select count(*) from PDM_IMPORT where ID_INTERFACE = 600"));
		Map log = logRow("INT0045");
		assertEquals("S", log.get("EXEC_STATUS"));
		assertNotNull(log.get("END_IMPORT"));
		assertEquals(0, control.queryForInt("select count(*) from CHECK_TABLE"));
	}

	/** A pending SAP run without rows ends 'S', is logged and leaves no CHECK_TABLE row. */
	private static void assertPendingRunWithoutRowsEnds(String descriptor, String interfaceCode, int id) throws Exception {
		pendingSapRun(id, interfaceCode, 0);
		runNow(descriptor);
		awaitLogged(interfaceCode, 1);
		Map log = logRow(interfaceCode);
		assertEquals("S", log.get("EXEC_STATUS"));
		assertNotNull(log.get("END_IMPORT"));
		// Even with nothing imported, MESSAGE_LOG gets one row, and it carries the run id.
		assertEquals(id, control.queryForInt("select ID_INTERFACE from MESSAGE_LOG"));
		assertEquals(0, control.queryForInt("select count(*) from CHECK_TABLE"));
	}

	@Test
	public void dbOutputRouterSplitterWithoutRowsEndsTheRun() throws Exception {
		assertPendingRunWithoutRowsEnds("DBSPLIT_OUTBOUND", "INT0045", 601);
	}

	@Test
	public void dataSetQueryRowsReplaceTheEnvelopeData() throws Exception {
		// Three staged SAP_EXPORT lines must give three PDM_IMPORT rows and a ROWS_OK of 3, so the
		// counts follow the query result.
		pendingSapRun(700, "INT0050", 3);
		runNow("DATASET_OUTBOUND");
		awaitLogged("INT0050", 1);
		assertEquals(3, legacy.queryForInt("select count(*) from PDM_IMPORT where ID_INTERFACE = 700"));
		assertEquals("S", logRow("INT0050").get("EXEC_STATUS"));
		assertEquals(3, control.queryForInt("select ROWS_OK from MESSAGE_LOG"));
	}

	@Test
	public void dataSetQueryWithoutRowsEndsTheRun() throws Exception {
		assertPendingRunWithoutRowsEnds("DATASET_OUTBOUND", "INT0050", 701);
	}
}
