/*
 * Tests trip data in both directions. tripFile and load build a fixed-width trip file, which two
 * descriptors turn into CARGAS_VIAJE rows. The split route writes locality codes and scaled
 * volumes. The DB route keeps raw volumes, uppercases localities and writes nothing for a locality
 * it does not route. The last test seeds VIAJES_PDM rows and checks that each run writes a single
 * trip as a nested viajes XML document, leaving other trips pending for the next run.
 */
package com.torletix.interfaces;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Trip files split into their loads, and trip rows written as the viajes XML document. */
public class ViajesTest extends MuleTestSupport {

	/** A trip file: the header line and one line per load, at the positions the transport company uses. */
	static String tripFile(String localidad) {
		// The header starts with the trip number in 34 characters, the remito in 12 and a
		// twelve-digit timestamp, so the timestamp ends at column 58.
		String header = StringUtils.rightPad("V000000001", 34) + StringUtils.rightPad("R-0001", 12) + "202612231030";
		// Padding to 463 places the locality in the next 50 characters, followed by two blanks and
		// the 11-digit CUIT, for 526 characters in all.
		header = StringUtils.rightPad(header, 463) + StringUtils.rightPad(localidad, 50) + "  " + "20111111112";
		return header + "\n" + load("P-01", "LTS", 12000, "GASOIL", "Gasoil grado 2") + "\n" + load("P-02", "KG", 3500, "LUB-10", "Lubricante") + "\n";
	}

	static String load(String pedido, String unidad, int volumen, String producto, String descripcion) {
		// Each load line holds 10 blanks, then the order number in 18, the unit in 6, the volume
		// zero-padded to 15 digits, the product in 25 and the description in 40: 114 characters in
		// all. For example, 12000 becomes 000000000012000.
		return StringUtils.rightPad("", 10) + StringUtils.rightPad(pedido, 18) + StringUtils.rightPad(unidad, 6)
				+ StringUtils.leftPad(String.valueOf(volumen), 15, '0') + StringUtils.rightPad(producto, 25) + StringUtils.rightPad(descripcion, 40);
	}

	private static List cargas() {
		// Both trips reuse the order numbers P-01 and P-02, so the tests index into this list by
		// position.
		return legacy.queryForList("select * from CARGAS_VIAJE order by NUMERO_PEDIDO");
	}

	@Test
	public void tripFileLoadsGoToTheEndpointOfTheirLocality() throws Exception {
		InterfaceRunTest.drop("VIAJES_SPLIT", "viaje1.txt", tripFile("Chacabuco").getBytes());
		// Waiting after each drop lets the counts of two and then four show that each file
		// produced exactly its two loads.
		RoutingTest.awaitRows("CARGAS_VIAJE", 2);
		InterfaceRunTest.drop("VIAJES_SPLIT", "viaje2.txt", tripFile("Baradero").getBytes());
		RoutingTest.awaitRows("CARGAS_VIAJE", 4);
		List cargas = cargas();
		Map first = (Map)cargas.get(0);
		assertEquals("4330", first.get("SUCURSAL"));
		assertEquals("V000000001", first.get("NUMERO_VIAJE"));
		assertEquals("R-0001", first.get("ID_REMITO"));
		// The twelve-digit timestamp comes back as year/month/day hours:minutes, and the volume
		// 12000 comes back as 12.
		assertEquals("2026/12/23 10:30", first.get("FECHA_SALIDA"));
		assertEquals("20111111112", first.get("CUIT"));
		assertEquals("4330", first.get("ORIGEN"));
		assertEquals("LTS", first.get("UNIDAD"));
		assertEquals("12", first.get("VOLUMEN"));
		assertEquals("Gasoil grado 2", first.get("DESCRIPCION"));
		// Chacabuco loads carry 4330 in SUCURSAL and ORIGEN, and Baradero loads carry 4320.
		assertEquals("4330", ((Map)cargas.get(2)).get("SUCURSAL"));
		assertEquals("4320", ((Map)cargas.get(1)).get("SUCURSAL"));
		assertEquals("4320", ((Map)cargas.get(3)).get("ORIGEN"));
	}

	@Test
	public void transformedTripRowsGoToTheirFilteredEndpointOrNowhere() throws Exception {
		InterfaceRunTest.drop("VIAJES_DB", "viaje1.txt", tripFile("Baradero").getBytes());
		RoutingTest.awaitRows("CARGAS_VIAJE", 2);
		InterfaceRunTest.drop("VIAJES_DB", "viaje2.txt", tripFile("Rosario").getBytes());
		// The Rosario file must be consumed before the third drop, so the four rows awaited next
		// can only come from Baradero and Chacabuco. The count of Rosario origins then confirms
		// none were written.
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(folder("in/VIAJES_DB").list().length == 0);
			}
		});
		InterfaceRunTest.drop("VIAJES_DB", "viaje3.txt", tripFile("Chacabuco").getBytes());
		RoutingTest.awaitRows("CARGAS_VIAJE", 4);
		assertEquals(0, legacy.queryForInt("select count(*) from CARGAS_VIAJE where ORIGEN like 'Rosario%'"));
		Map first = (Map)cargas().get(0);
		assertEquals("BARADERO", first.get("SUCURSAL"));
		// Unlike the split route, this one keeps the zero-padded volume and writes the locality
		// uppercased.
		assertEquals("000000000012000", first.get("VOLUMEN"));
		assertEquals("2026/12/23 10:30", first.get("FECHA_SALIDA"));
		assertEquals("20111111112", first.get("CUIT"));
		assertEquals(2, legacy.queryForInt("select count(*) from CARGAS_VIAJE where SUCURSAL = 'CHACABUCO'"));
	}

	@Test
	public void eachPendingTripBecomesItsOwnViajesXml() throws Exception {
		// Trip V1 has remito R-1 with two loads and R-2 with one, and V2 has R-3. V2 sits at id 1
		// between V1's rows, yet the first document holds only V1.
		String[][] rows = { { "V1", "R-1", "CLI-1", "LTS", "12", "GASOIL", "Gasoil" }, { "V2", "R-3", "CLI-3", "LTS", "5", "GASOIL", "Gasoil" },
				{ "V1", "R-1", "CLI-1", "KG", "3", "LUB", "Lubricante" }, { "V1", "R-2", "CLI-2", "LTS", "7", "NAFTA", "Nafta" } };
		for (int i = 0; i < rows.length; i++) {
			legacy.update("insert into VIAJES_PDM values (?, ?, 'AB123CD', 'EF456GH', '2026/12/23 10:30', '4330', '20111111112', ?, ?, ?, ?, ?, ?, 'N')",
					new Object[] { new Integer(i), rows[i][0], rows[i][1], rows[i][2], rows[i][3], rows[i][4], rows[i][5], rows[i][6] });
		}
		runNow("VIAJES_XML");
		File xml = output("VIAJES_XML", "SDI0090");
		// After the first run, V2's row is still 'N', so it remains for the next run.
		assertEquals(1, legacy.queryForInt("select count(*) from VIAJES_PDM where status = 'N' and numeroViaje = 'V2'"));
		String first = new String(Files.readAllBytes(xml.toPath()));
		// The first document is deleted so that, after the second run, the only file in the folder
		// is the new one.
		xml.delete();
		runNow("VIAJES_XML");
		awaitLogged("SDI0090", 2);
		String second = new String(Files.readAllBytes(folder("out/VIAJES_XML").listFiles()[0].toPath()));
		// The second document must hold V2 with R-3 and nothing from V1.
		assertTrue(second.contains("<idViaje>V2</idViaje>") && second.contains("<idRemito>R-3</idRemito>") && !second.contains("R-1"));
		// Loads of one remito are grouped under that remito element and remitos under their trip,
		// with two-space indentation and no trailing newline.
		assertEquals("<viajes>\n"
				+ "  <viaje>\n    <idViaje>V1</idViaje>\n    <dominioChasis>AB123CD</dominioChasis>\n    <dominioAcoplado>EF456GH</dominioAcoplado>\n"
				+ "    <fechaSalida>2026/12/23 10:30</fechaSalida>\n    <codigoSucursal>4330</codigoSucursal>\n"
				+ "    <cuitTransportista>20111111112</cuitTransportista>\n    <remitos>\n"
				+ "      <remito>\n        <idRemito>R-1</idRemito>\n        <codigoCliente>CLI-1</codigoCliente>\n        <cargas>\n"
				+ "          <carga>\n            <unidadDeMedida>LTS</unidadDeMedida>\n            <volumen>12</volumen>\n"
				+ "            <codigoDeProducto>GASOIL</codigoDeProducto>\n            <descripcionDeProducto>Gasoil</descripcionDeProducto>\n          </carga>\n"
				+ "          <carga>\n            <unidadDeMedida>KG</unidadDeMedida>\n            <volumen>3</volumen>\n"
				+ "            <codigoDeProducto>LUB</codigoDeProducto>\n            <descripcionDeProducto>Lubricante</descripcionDeProducto>\n          </carga>\n"
				+ "        </cargas>\n      </remito>\n"
				+ "      <remito>\n        <idRemito>R-2</idRemito>\n        <codigoCliente>CLI-2</codigoCliente>\n        <cargas>\n"
				+ "          <carga>\n            <unidadDeMedida>LTS</unidadDeMedida>\n            <volumen>7</volumen>\n"
				+ "            <codigoDeProducto>NAFTA</codigoDeProducto>\n            <descripcionDeProducto>Nafta</descripcionDeProducto>\n          </carga>\n"
				+ "        </cargas>\n      </remito>\n    </remitos>\n  </viaje>\n</viajes>", first);
	}
}
