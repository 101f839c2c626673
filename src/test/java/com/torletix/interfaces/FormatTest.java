/*
 * Tests each file-format transformer and row rule through its configured interface. In most tests,
 * a file dropped into the in folder or a runNow call produces one output file. The whole text of
 * that file is then compared with the expected text. run and text wrap this drop-wait-read cycle
 * and delete the output, so the next output call finds exactly one file.
 */
package com.torletix.interfaces;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.mule.MuleManager;
import org.mule.umo.transformer.TransformerException;

import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.transformers.OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The file format transformers and the row rules, each run by its interface as a user would. */
public class FormatTest extends MuleTestSupport {

	/** Drops the file, waits for the run to be logged and returns the only output file of the interface. */
	private static File run(String descriptor, String interfaceCode, String content) throws Exception {
		InterfaceRunTest.drop(descriptor, "entrada.txt", content.getBytes());
		return output(descriptor, interfaceCode);
	}

	private static String text(File file) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()));
		file.delete();
		return text;
	}

	@Test
	public void tabFileWithHeaderAndEndBecomesRowTypedSemicolonFile() throws Exception {
		// Fields are trimmed and empty ones kept. The first line becomes an H row, and the END
		// line becomes TEND, with the row after it dropped.
		File out = run("DELIMITED_TAB", "INT0060", "CODIGO\tNOMBRE\tIMPORTE\n A1 \t Uno \t10.5\nB2\t\t20\n END \nC3\tignorada\t0\n");
		assertEquals("HCODIGO;NOMBRE;IMPORTE;\nDA1;Uno;10.5;\nDB2;;20;\nTEND\n", text(out));
	}

	@Test
	public void tabFileIsReadAndWrittenInMulesEncoding() throws Exception {
		// Mule's configuration is one instance shared by the whole JVM, so the encoding is
		// restored in finally for the tests that follow.
		String encoding = MuleManager.getConfiguration().getEncoding();
		MuleManager.getConfiguration().setEncoding("ISO-8859-1");
		try {
			InterfaceRunTest.drop("DELIMITED_TAB", "entrada.txt", "CODIGO\tNOMBRE\tIMPORTE\nA1\tMuñoz\t10\nEND\n".getBytes("ISO-8859-1"));
			File out = output("DELIMITED_TAB", "INT0060");
			assertEquals("HCODIGO;NOMBRE;IMPORTE;\nDA1;Muñoz;10;\nTEND\n", new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
			out.delete();
		} finally {
			MuleManager.getConfiguration().setEncoding(encoding);
		}
	}

	@Test
	public void csvFileWithoutHeaderBecomesPlainTabFile() throws Exception {
		// Without a header the output has no H or T rows, only trimmed fields joined by tabs.
		File out = run("DELIMITED_CSV", "INT0061", "A1, Uno ,10\nB2,Dos,20\n");
		assertEquals("A1\tUno\t10\nB2\tDos\t20\n", text(out));
	}

	@Test
	public void fixedWidthFileIsReadAndWrittenByWidths() throws Exception {
		// The expected text fits input widths of 3, 4 and 4 and output widths of 4, 6 and 6. The
		// blank line is dropped, and the short line UR is padded to 16.
		File out = run("FIXED_WIDTH", "INT0062", "ARGBARAALM1\n\nURUCHA ALM\nUR\n");
		assertEquals("ARG BARA  ALM1  \nURU CHA   ALM   \nUR              \n", text(out));
	}

	@Test
	public void fixedWidthByColumnNamesLeavesMissingColumnsBlank() throws Exception {
		File out = run("FIXED_BYNAME", "INT0063", "CODIGO\tNOMBRE\tIMPORTE\nA1\tUno\t10.5\nEND\n");
		assertEquals("Uno         A1 10.5  \n", text(out));
	}

	@Test
	public void variableRowWidthsFollowTheRowType() throws Exception {
		File out = run("FIXED_VARIABLE", "INT0064", "ROW_TYPE\tCODIGO\tNOMBRE\nH\tC1\tCabecera\nD\tA1\tUno\nEND\n");
		// H rows use widths 3 and 10 after the type, and D rows use 5 and 6, giving lines of 14
		// and 12 characters.
		assertEquals("HC1 Cabecera  \nDA1   Uno   \n", text(out));
	}

	@Test
	public void rowsBecomeAnXlsWorkbook() throws Exception {
		File out = run("XLS", "INT0065", "CODIGO\tNOMBRE\tIMPORTE\nA1\tUno\t10.5\nB2\tDos\t20\nEND\n");
		assertEquals("entrada.xls", out.getName());
		// jxl's getCell takes column then row. Column 0 holds the row type, row 0 the header and
		// row 3 the END row.
		Sheet sheet = Workbook.getWorkbook(out).getSheet(0);
		assertEquals("H", sheet.getCell(0, 0).getContents());
		assertEquals("IMPORTE", sheet.getCell(3, 0).getContents());
		assertEquals("D", sheet.getCell(0, 2).getContents());
		assertEquals("Dos", sheet.getCell(2, 2).getContents());
		assertEquals("T", sheet.getCell(0, 3).getContents());
		assertEquals("END", sheet.getCell(1, 3).getContents());
		out.delete();
	}

	@Test
	public void fii0010RowsCarryTheHeaderValues() throws Exception {
		// Each output line has seven tab-separated columns. The type-0 record's date and currency
		// are copied into columns 5 and 6 of types 1 and 2, and into columns 6 and 7 of type 3.
		File out = run("FII0010", "FII0010", "1;0;20071120;ARS\n1;1;4000;100\n1;2;5000;-100\n1;3;0\n");
		assertEquals("1\t0\t20071120\tARS\t\t\t\n1\t1\t4000\t100\t20071120\tARS\t\n1\t2\t5000\t-100\t20071120\tARS\t\n"
				+ "1\t3\t0\t\t\t20071120\tARS\n", text(out));
	}

	@Test
	public void mmi0090KeepsOneRowPerSupplier() throws Exception {
		// Supplier 100 appears three times and 200 twice. The expected file keeps one row each,
		// with EKORG 1020, 2011 and 3020.
		File out = run("MMI0090", "MMI0090", "LIFNR\tEKORG\tNAME1\n100\t1010\tA\n100\t1020\tA\n100\t1030\tA\n200\t2010\tB\n200\t2011\tB\n"
				+ "300\t3020\tC\nEND\n");
		assertEquals("HLIFNR;EKORG;NAME1;\nD100;1020;A;\nD200;2011;B;\nD300;3020;C;\nTEND\n", text(out));
	}

	/**
	 * A2 is marked obsolete and is absent from both expected outputs.
	 */
	private static void insertPrices() {
		legacy.update("insert into PDM_PRICES (CODE, NAME, PRICE, P1, P2, P3, OBSOLETE) values ('A1', 'Uno, SA', 32.3, 'AB1', null, 'CD2', 'N')");
		legacy.update("insert into PDM_PRICES (CODE, NAME, PRICE, P1, P2, P3, OBSOLETE) values ('A2', 'Dos', 1.5, null, null, null, 'S')");
		legacy.update("insert into PDM_PRICES (CODE, NAME, PRICE, P1, P2, P3, OBSOLETE) values ('A3', 'Tres', 2.0, 'X', 'Y', 'Z', 'N')");
	}

	@Test
	public void ognlRulesAndCharReplacementRewriteTheRows() throws Exception {
		insertPrices();
		runNow("RULES_OGNL");
		File out = output("RULES_OGNL", "INT0066");
		// The comma in 'Uno, SA' becomes a space, and 32.3 becomes 0000032300. Non-null P1 to P3
		// are joined by '-' and padded to 12.
		assertEquals("HCODE;NAME;PRICE;PATENTES;\nDA1;Uno  SA;0000032300;AB1-CD2     ;\nDA3;Tres;0000002000;X-Y-Z       ;\nTEND\n", text(out));
	}

	@Test
	public void mvelRulesRewriteTheRows() throws Exception {
		insertPrices();
		runNow("RULES_MVEL");
		File out = output("RULES_MVEL", "INT0067");
		// Unlike the OGNL rules, the name keeps its comma and the price has eight digits.
		assertEquals("HCODE;NAME;PRICE;LISTA;\nDA1;Uno, SA;00032300;MVEL;\nDA3;Tres;00002000;MVEL;\nTEND\n", text(out));
	}

	@Test
	public void invalidOgnlExpressionFailsTheTransformer() throws Exception {
		OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer transformer = new OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer();
		transformer.setExpressions(Arrays.asList(new String[] { "row.(" }));
		MessageEnvelope envelope = new MessageEnvelope(new Long(1), "X", MessageEnvelope.interfaceType.INBOUND, "PDM", "SAP", "AR", new Long(1));
		envelope.setData(new ArrayList(Arrays.asList(new Object[] { new java.util.HashMap() })));
		try {
			transformer.transform(envelope);
			fail();
		} catch (TransformerException e) {
			// The OGNL failure is expected as the cause of the TransformerException, not as the
			// exception itself.
			assertEquals("Expresion OGNL invalida", e.getCause().getMessage());
		}
	}
}
