/*
 * Tests the FII0030 payment and retention-certificate interfaces end to end. Each test inserts
 * legacy rows, triggers the component over JMX with runNow and reads the single output file. The
 * @Before method fills the lookup tables that payment rows are translated through. The retention
 * tests add their own p_varios rows and check text at fixed columns.
 */
package com.torletix.interfaces;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** FII0030 payments and retention certificates, read from legacy rows and written to files. */
public class FII0030Test extends MuleTestSupport {

	/**
	 * Bank 011 has a row for branch 001 and a blank-branch row, which differ in the last column.
	 * Bank 022 has only a blank-branch row, and payment 3 at branch 005 is expected to resolve to
	 * it as B22.
	 */
	@Before
	public void parameters() {
		legacy.update("insert into p_banco values ('011', '001', 'B11', 2)");
		legacy.update("insert into p_banco values ('011', '', 'B11', 5)");
		legacy.update("insert into p_banco values ('022', '', 'B22', 3)");
		legacy.update("insert into p_feriado values (2026, 12, 25)");
		// Cobrador C1 has two rows; payment 1 expects the CUIT of the row flagged 'N',
		// 30222222223.
		legacy.update("insert into proveedores values ('C1', '27000000001', 'S')");
		legacy.update("insert into proveedores values ('C1', '30222222223', 'N')");
		legacy.update("insert into p_tipo_documento values ('FC', 'FAC')");
		legacy.update("insert into p_tipo_documento values ('Z1', 'ZZ1')");
		legacy.update("insert into p_estado values ('PE', 'P')");
		legacy.update("insert into p_lugar_pago values ('BA', '01')");
		legacy.update("insert into p_moneda values ('PES', 'ARS')");
	}

	/**
	 * Deleting the file leaves the out folder empty, because output asserts that it holds exactly
	 * one file.
	 */
	private static List outputLines(String descriptor, String interfaceCode) throws Exception {
		File file = output(descriptor, interfaceCode);
		List lines = Files.readAllLines(file.toPath());
		file.delete();
		return lines;
	}

	private static void pago(int id, String menu, String op, String factura, String td, String td2, String proveedor, String razonSocial,
			String cobrador, String razonSocialCobrador, String estado, String banco, String sucursal, String fecha, String moneda, String cbu,
			String monto, String ret) {
		// Place of payment is fixed at 'BA', which p_lugar_pago maps to the expected '01'. ret is
		// bound three times, matching the three equal monto_ret values expected for payment 1.
		legacy.update("insert into pagos values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'BA', ?, ?, ?, ?, ?, ?, 'N')", new Object[] { new Integer(id),
				menu, op, factura, td, td2, proveedor, razonSocial, cobrador, razonSocialCobrador, estado, banco, sucursal, java.sql.Date.valueOf(fecha),
				moneda, cbu, monto, ret, ret, ret });
	}

	@Test
	public void paymentsGetEisCodesCobradorCuitAndPaymentDate() throws Exception {
		// Payment 1 is dated 2026-12-23 and is expected as 26122026, with the 25th listed in
		// p_feriado.
		pago(1, "2", "OP1", "F1", "FC", "Z1", "20111111112", "Proveedor Uno SA", "C1", "Cobrador Uno", "PE", "011", "001", "2026-12-23", "PES", "011", "100", "1");
		// A second row of order OP1 without a cobrador is expected with the proveedor's CUIT and
		// name. Its order number, bank, date, place, CBU and amounts are expected empty.
		pago(2, "2", "OP1", "F2", "FC", "FC", "20111111112", "Proveedor Uno SA", null, null, "PE", "011", "001", "2026-12-23", "PES", null, "100", "1");
		// XX, AN and USD are absent from the lookup tables and pass through unchanged. The name is
		// cut to its first 30 characters.
		pago(3, "1", "OP2", "F3", "XX", null, "20333333334", "Una Razon Social Mucho Mas Larga Que Treinta", null, null, "AN", "022", "005",
				"2026-12-28", "USD", "022", "50", null);
		runNow("FII0030_PAGOS");
		List lines = outputLines("FII0030_PAGOS", "FII0030");
		assertEquals("Hmenu;nro_orden_pago;nro_factura;tipo_documento;tipo_documento2;codigo_proveedor;razon_social;estado;banco;fecha;"
				+ "lugar_pago;moneda;banco_cbu;monto_pago;monto_ret1;monto_ret2;monto_ret3;", lines.get(0));
		assertEquals("D2;OP1;F1;FAC;ZZ1;30222222223;Cobrador Uno;P;B11;26122026;01;ARS;B11;100.00;1.00;1.00;1.00;", lines.get(1));
		assertEquals("D2;;F2;FAC;FAC;20111111112;Proveedor Uno SA;P;;;;ARS;;;;;;", lines.get(2));
		assertEquals("D1;OP2;F3;XX;;20333333334;Una Razon Social Mucho Mas Lar;AN;B22;31122026;01;USD;B22;50.00;;;;", lines.get(3));
		assertEquals("TEND", lines.get(4));
	}

	/**
	 * Every certificate row shares the date 2026-03-07, detail 217, document date 2026-03-01 and
	 * base 1000; ndoc is 'A-' plus the id.
	 */
	private static void retencion(int id, String menu, String rowType, String op, String comprobante, String ndocs, double mdoc, double total) {
		legacy.update("insert into retenciones (id, menu, ROW_TYPE, nro_orden_pago, nro_comprobante, fecha_certificado, det_0, fdoc_0, ndoc_0, ndocs_0,"
				+ " mdoc_0, monto_base, monto_total, monto_texto_2) values (?, ?, ?, ?, ?, DATE '2026-03-07', '217', DATE '2026-03-01', ?, ?, ?, 1000, ?, 'texto')",
				new Object[] { new Integer(id), menu, rowType, op, comprobante, "A-" + id, ndocs, new Double(mdoc), new Double(total) });
	}

	/**
	 * Compares the substring of the value's length at a fixed column. A shorter line throws
	 * StringIndexOutOfBoundsException.
	 */
	private static void assertField(String line, int start, String value) {
		assertEquals(value, line.substring(start, start + value.length()));
	}

	@Test
	public void retentionCertificatesAreFoldedFormattedAndSpelledAtTheirColumns() throws Exception {
		legacy.update("insert into p_varios values ('pag_razonsocial', 'Torletix SA')");
		legacy.update("insert into p_varios values ('pag_direccion', 'Calle Falsa 123')");
		legacy.update("insert into p_varios values ('resp_cargo', 'Gerente')");
		legacy.update("insert into p_varios values ('op_ultima', '99')");
		// Rows 1 and 2 share type, order and voucher, so they are expected folded into one
		// 1420-character line. That line's total reads 12.50, not their sum. Row 3, on order 101,
		// gets its own line.
		retencion(1, "2", "GA", "100", "1", "0001", 1234.56, 12.5);
		retencion(2, "2", "GA", "100", "1", "0002", 500, 12.5);
		retencion(3, "2", "GA", "101", "1", "0003", 1000000, 10000000);
		// Row 4, of type OP, gets a 1276-character line. Row 5, with menu 3 and a tax id as
		// voucher, gets a 1528-character line that starts with CUIT.
		retencion(4, "1", "OP", "102", "7", "0004", 1234.5, 300);
		retencion(5, "3", "X", "100", "20111111112", null, 0, 0);
		runNow("FII0030_RET");
		List lines = outputLines("FII0030_RET", "FII0030R");
		assertEquals(5, lines.size());
		// The first line holds op_ultima, 99, padded to 10 characters. After the run, op_ultima is
		// expected as 102, the highest order number among the rows.
		assertEquals("99        ", lines.get(0));
		String folded = (String)lines.get(1);
		String single = (String)lines.get(2);
		assertEquals(1420, folded.length());
		assertEquals(1420, single.length());
		assertField(folded, 0, "GA100       " + StringUtils.leftPad("1", 16) + "07.03.2026217       ");
		assertField(folded, 38 + 50, "1234");
		assertField(folded, 38 + 61, "217           01.03.2026A-2           " + StringUtils.leftPad("0002", 12) + "500");
		assertField(folded, 648, StringUtils.leftPad("1,000.00", 18));
		assertField(folded, 702, StringUtils.leftPad("12.50", 18)
				+ "Este certificado es para el pago interno numero 100, pagado el 07.03.2026, y se incluira en la declaracion mensual 03 de 1234 ");
		// The total 12.50 is spelled 'Doce con 50/100 ctvs.' and padded with '*' to 91 characters.
		assertField(folded, 859, StringUtils.rightPad("Doce con 50/100 ctvs.", 91, '*') + StringUtils.repeat(" ", 48) + "texto");
		assertField(folded, 1087, StringUtils.rightPad("Torletix SA", 60) + "Calle Falsa 123 ");
		assertEquals(StringUtils.rightPad("Gerente", 60), folded.substring(1360));
		assertField(single, 702, StringUtils.leftPad("10,000,000.00", 18));
		assertField(single, 859, "Diez millones con 00/100 ctvs.*");
		String op = (String)lines.get(3);
		assertEquals(1276, op.length());
		assertField(op, 72, "      0004  " + StringUtils.leftPad("1,234.50", 18) + "          ");
		assertField(op, 678, StringUtils.leftPad("300.00", 18) + StringUtils.repeat(" ", 139) + "Trescientos con 00/100 ctvs.*");
		String cuit = (String)lines.get(4);
		assertEquals(1528, cuit.length());
		assertField(cuit, 0, "CUIT100       " + StringUtils.rightPad("  20111111112", 16) + "2026-03-07");
		assertEquals("102", legacy.queryForObject("select valor from p_varios where parametro = 'op_ultima'", String.class));
	}

	@Test
	public void totalsAreSpelledAndAnEleventhRecordStartsANewCertificate() throws Exception {
		// Each total gets its own order, 200 to 204, so each yields one line. The total 21000
		// checks that 'veintiuno' becomes 'veintiun' before 'mil'.
		double[] totals = { 7, 15.25, 300.5, 21000, 2500000 };
		for (int i = 0; i < totals.length; i++) {
			retencion(i + 1, "2", "IV", "20" + i, "1", "1", 1, totals[i]);
		}
		// Eleven details of order 300 are expected on two lines. With the first line and the five
		// single lines, that makes the 8 lines asserted.
		for (int i = 0; i < 11; i++) {
			retencion(10 + i, "2", "IV", "300", "1", "1", 1, 1);
		}
		runNow("FII0030_RET");
		List lines = outputLines("FII0030_RET", "FII0030R");
		assertEquals(8, lines.size());
		String[] spelled = { "Siete con 00/100", "Quince con 25/100", "Trescientos con 50/100", "Veintiun mil con 00/100",
				"Dos millones quinientos mil con 00/100" };
		for (int i = 0; i < spelled.length; i++) {
			assertEquals(1456, ((String)lines.get(i + 1)).length());
			assertTrue((String)lines.get(i + 1), ((String)lines.get(i + 1)).contains(spelled[i] + " ctvs.*"));
		}
		assertTrue(((String)lines.get(6)).startsWith("IV300"));
		assertTrue(((String)lines.get(7)).startsWith("IV300"));
	}
}
