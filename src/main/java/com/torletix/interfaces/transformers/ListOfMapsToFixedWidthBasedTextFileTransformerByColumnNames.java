/*
 * Writes a list of record maps as a fixed-width text payload, choosing columns by name rather than
 * by map order. For the envelope's interface name it looks up a name list and a width list. For
 * each record it fetches the value of each listed name and pads it to the width at the same
 * position. Keys not in the name list are left out, and a listed name missing from a record
 * becomes an all-blank column, so lines share one layout as long as no value exceeds its width.
 * The encoded bytes replace the envelope's data.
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
 * <code>ListOfMapsToFixedWidthBasedTextFileTransformerByColumnNames</code> Esta clase transforma
 * una ArrayList de LinkedHashMap a un TextFile por ancho de campo recorriendo montada en una lista
 * de columNames
 */
public class ListOfMapsToFixedWidthBasedTextFileTransformerByColumnNames extends
		AbstractFixedWidthBasedTextFileTransformer
{
	/**
	 * Per-interface column names keyed by interface name; their order fixes the order of columns
	 * on every line.
	 */
	private Map columnNames;

	protected Object doTransform(Object src, String encoding) throws TransformerException
	{
		try
		{
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			// Bytes are encoded with the caller's encoding, and the same envelope is returned with
			// its data replaced.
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
		List interfaceColumnWidths = transformMapEntryToList(interfaceName, getColumnWidths());
		// Names and widths are paired by position and computed once per payload.
		List interfaceColumnNames = transformMapEntryToList(interfaceName, getColumnNames());
		Iterator it = records.iterator();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(baos, encoding);
		BufferedWriter bw = new BufferedWriter(osw);

		while (it.hasNext())
		{
			Iterator wit = interfaceColumnWidths.iterator();
			// Records must be HashMap instances or subclasses; their own key order does not matter
			// here, because values are fetched by name.
			HashMap currentRecord = (HashMap) it.next();
			Iterator it2 = interfaceColumnNames.iterator();

			while (it2.hasNext())
			{
				String columnName = (String) it2.next();
				Object currentValue = currentRecord.get(columnName);
				// wit moves in step with the names, so the widths list needs at least as many
				// entries as the names list, or next() throws NoSuchElementException.
				int columnWidth = Integer.parseInt((String) wit.next());
				String valueAsStringToPad = "";
				if (currentValue != null)
				{
					valueAsStringToPad = currentValue.toString();
				}
				// With names PAIS;PLANTA;ALMACEN and widths 3;4;4, the record ARG, BARA, ALM1
				// becomes "ARGBARAALM1" with no gaps, and UR, CHA, ALM becomes "UR CHA ALM ".
				// rightPad does not cut longer values.
				bw.write(StringUtils.rightPad(valueAsStringToPad, columnWidth));
			}
			// Every record, the last included, ends with the platform line separator.
			bw.newLine();
		}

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
			ListOfMapsToFixedWidthBasedTextFileTransformerByColumnNames t = 
				new ListOfMapsToFixedWidthBasedTextFileTransformerByColumnNames();
			
			// PONGO EL ANCHO DE LOS CAMPOS POR INTERFAZ
			LinkedHashMap columnWidths = new LinkedHashMap();
			columnWidths.put(interfaceName, "3;4;4");
			t.setColumnWidths(columnWidths);
			LinkedHashMap columnNames = new LinkedHashMap();
			// Uses the same interface key as the widths, with three names in the order the columns
			// should appear.
			columnNames.put(interfaceName, "PAIS;PLANTA;ALMACEN");
			t.setColumnNames(columnNames);
			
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

	public Map getColumnNames()
	{
		return columnNames;
	}

	public void setColumnNames(Map columnNames)
	{
		this.columnNames = columnNames;
	}

}
