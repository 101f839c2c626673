/*
 * Writes a list of record maps as a fixed-width text payload, one line per record. The Mule entry
 * takes the list from a MessageEnvelope and passes it to the private doTransform. That method pads
 * each value of a record, in the map's own iteration order, to the width at the same position in
 * the interface's width list. The encoded bytes then replace the envelope's data. Column names
 * play no part; position alone links a value to its width.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.umo.transformer.TransformerException;

/**
 * <code>ListOfMapsToFixedWidthBasedTextFileTransformer</code> Esta clase transforma unn
 * ArrayList de LinkedHashMap a un TextFile por ancho de campo
 */
public class ListOfMapsToFixedWidthBasedTextFileTransformer extends AbstractFixedWidthBasedTextFileTransformer
{

	protected Object doTransform(Object src, String encoding) throws TransformerException
	{
		try
		{
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			// Output bytes use the encoding passed in by the caller, and the same envelope is
			// returned with its data replaced.
			messageEnvelope.setData(doTransform(records, messageEnvelope.getInterfaceDescriptorName(), encoding));
			return src;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new TransformerException(this, e);
		}
	}

	private final byte[] doTransform(List records, String interfaceName, String encoding) throws Exception
	{
		// Widths are looked up once by interface name and reused for every record.
		List interfaceColumnWidths = transformMapEntryToList(interfaceName, getColumnWidths());
		Iterator it = records.iterator();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(baos, encoding);
		BufferedWriter bw = new BufferedWriter(osw);

		while (it.hasNext())
		{
			Iterator wit = interfaceColumnWidths.iterator();
			// Records must be HashMap instances; a LinkedHashMap qualifies and keeps insertion
			// order, which is what lines values up with widths.
			HashMap currentRecord = (HashMap) it.next();
			Iterator it2 = currentRecord.values().iterator();

			while (it2.hasNext())
			{
				Object currentValue = it2.next();
				// wit advances once per value, so a record with more values than widths throws
				// NoSuchElementException, while a record with fewer values gives a shorter line.
				int columnWidth = Integer.parseInt((String) wit.next());
				String valueAsStringToPad = "";
				if (currentValue != null)
				{
					valueAsStringToPad = currentValue.toString();
				}
				// rightPad pads with spaces but never cuts: with widths 3;4;4, the record UR, CHA,
				// ALM becomes "UR CHA ALM " (11 chars). A value longer than its width is written
				// whole and shifts later columns right, and a null value becomes a blank field of
				// full width.
				bw.write(StringUtils.rightPad(valueAsStringToPad, columnWidth));
			}
			bw.newLine();
		}

		// Flushing pushes buffered chars through the encoder into baos before its bytes are taken.
		bw.flush();
		bw.close();
		return baos.toByteArray();
	}

	/**
	 * ESTE METODO ES EL MAIN USADO PARA HACER PRUEBAS UNITARIAS
	 */
	public static void main(String[] args)
	{
		try
		{

			// /////////////////////////
			// PREPARO UNA LISTA DE MAPAS PARA PROBAR
			// /////////////////////////
			String interfaceName = "SDI0070_WEIGHT_SCALE";
			
			List salidaList = new ArrayList();
			
			Map record1 = new LinkedHashMap();
			record1.put("PAIS","ARG");
			record1.put("PLANTA","BARA");
			record1.put("ALMACEN","ALM1");		

			salidaList.add(record1);
			
			Map record2 = new LinkedHashMap();
			record2.put("PAIS","UR");
			record2.put("PLANTA","CHA");
			record2.put("ALMACEN","ALM");
			
			salidaList.add(record2);
			

			// ///////////////////////
			// INSTANCIO EL TRANFORMER y LE PONGO LOS PARAMETROS
			// ///////////////////////
			ListOfMapsToFixedWidthBasedTextFileTransformer t = new ListOfMapsToFixedWidthBasedTextFileTransformer();
			
			// PONGO EL ANCHO DE LOS CAMPOS POR INTERFAZ
			LinkedHashMap columnWidths = new LinkedHashMap();
			// Three widths, one for each of the three fields put into every test record.
			columnWidths.put(interfaceName, "3;4;4");
			t.setColumnWidths(columnWidths);
			
			// REALIZO LA TRANSFORMACION
			byte[] salida = t.doTransform(salidaList, interfaceName, "UTF-8");

			// ESCRIBO EL ARCHIVO DE RESULTADO
			FileOutputStream os = new FileOutputStream("c:\\Temp\\output\\" +
					interfaceName+".txt");
			os.write(salida);
			os.close();

			System.out.println("Se realizo la transformacion OK!!!");

		}
		catch (Exception e)
		{
			System.out.println("Se produjo una excepcion!!!: " + e.getMessage());
		}
	}
}
