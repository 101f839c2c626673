/*
 * Parses a fixed-width text payload into a list of maps, one map per non-blank line. The Mule
 * entry doTransform(Object, String) takes the byte array out of a MessageEnvelope. The private
 * doTransform decodes and slices it, and the resulting list replaces the envelope's data. Field
 * widths come from the inherited getColumnWidths map and field names from this class's columnNames
 * map. Both maps are keyed by the envelope's interface descriptor name and are turned into lists
 * by transformMapEntryToList on every transform.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.umo.transformer.TransformerException;

/**
 * <code>FixedWidthBasedTextFileToListOfMapsTransformer</code> Esta clase transforma un TextFile por
 * ancho de campo a un ArrayList de LinkedHashMap
 */
public class FixedWidthBasedTextFileToListOfMapsTransformer extends AbstractFixedWidthBasedTextFileTransformer
{
	/**
	 * Per-interface field names keyed by interface name; the i-th name labels the value cut with
	 * the i-th width.
	 */
	private Map columnNames;

	/**
	 * Charset used to decode the input bytes; the parsing step reads this field, not the encoding
	 * argument of doTransform.
	 */
	private String encoding = "UTF8";

	public FixedWidthBasedTextFileToListOfMapsTransformer()
	{
		super();
	}

	public Map getColumnNames()
	{
		return columnNames;
	}

	public void setColumnNames(Map columnNames)
	{
		this.columnNames = columnNames;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	protected Object doTransform(Object src, String encoding) throws TransformerException
	{
		try
		{
			// The envelope is changed in place: its byte[] data is replaced by the list of maps,
			// and the same object is returned.
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			byte[] fixedWidthBasedTextFileByteArray = (byte[]) messageEnvelope.getData();
			messageEnvelope.setData(doTransform(fixedWidthBasedTextFileByteArray, messageEnvelope
					.getInterfaceDescriptorName()));
			return src;
		}
		catch (Exception e)
		{
			// Any failure, such as data that is not a byte[] or a width that is not an integer, is
			// printed and rethrown wrapped in a TransformerException.
			e.printStackTrace();
			throw new TransformerException(this, e);
		}
	}
	
	private final List doTransform(byte[] fixedWidthBasedTextFileByteArray, String interfaceName)
			throws Exception
	{
		List results = new ArrayList();

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
				fixedWidthBasedTextFileByteArray), getEncoding()));

		String linea = bufferedReader.readLine();

		// Both lists are built once per payload, because every line of an interface shares one
		// layout.
		List interfaceColumnWidths = transformMapEntryToList(interfaceName, getColumnWidths());
		List interfaceColumnNames = transformMapEntryToList(interfaceName, getColumnNames());
		
		while (linea != null)
		{
			// Lines that trim to empty add no map, so the result can hold fewer maps than the
			// input has lines.
			if (StringUtils.trim(linea).length() > 0)
			{// Para no incluir registros en blanco
				LinkedHashMap map = new LinkedHashMap();
				int posActual = 0;
				
				Iterator wit = interfaceColumnWidths.iterator();
				// nit is advanced once per width, so the names list needs at least as many entries
				// as the widths list, or next() throws NoSuchElementException; extra names are
				// ignored.
				Iterator nit = interfaceColumnNames.iterator();
				
				while (wit.hasNext())
				{
					String key = (String)nit.next();
					
					int columnWidth = Integer.parseInt((String) wit.next());

					// mid tolerates short lines: a field starting past the end yields an empty
					// string, and one cut short yields the rest of the line. Only trailing blanks
					// are stripped, so leading blanks stay. With widths 3;4;4, the line
					// ARGBARAALM1 gives PAIS=ARG from position 0, PLANTA=BARA from 3 and
					// ALMACEN=ALM1 from 7.
					String value = org.springframework.util.StringUtils.trimTrailingWhitespace(
							StringUtils.mid(linea, posActual, columnWidth));
					map.put(key, value);

					posActual += columnWidth;
				}

				results.add(map);
			}
			linea = bufferedReader.readLine();								
		}

		return results;

	}

	/**
	 * ESTE METODO ES EL MAIN USADO PARA HACER PRUEBAS UNITARIAS
	 */
	public static void main(String[] args)
	{
		try
		{
			String interfaceName = "SDI0070_WEIGHT_SCALE";
			
			// /////////////////////////
			// CARGO EL ARCHIVO de entrada
			// //////////////////////////
			File f = new File("c:\\Temp\\input\\SDI007018050.txt");
			byte[] entrada = new byte[(int) f.length()];
			FileInputStream fis = new FileInputStream(f);
			fis.read(entrada);
			fis.close();

			// /////////
			// INSTANCIO EL TRANFORMER y LE PONGO LOS PARAMETROS
			// ////////
			FixedWidthBasedTextFileToListOfMapsTransformer t = new FixedWidthBasedTextFileToListOfMapsTransformer();

			// PONGO LOS NOMBRES DE LOS CAMPOS POR INTERFAZ
			LinkedHashMap columnNames = new LinkedHashMap();
			columnNames.put(interfaceName, "PAIS;PLANTA;ALMACEN;NUMERO_VIAJE;FECHA_VIAJE;"
					+ "NUMERO_PEDIDO;NUMERO_LINEA;CODIGO_CLIENTE;CLIENTE;CODIGO_PRODUCTO;DESC_PRODUCTO;"
					+ "LOTE;CANTIDAD;UNIDAD_MEDIDA;INCOTERMS");
			t.setColumnNames(columnNames);

			// PONGO EL ANCHO DE LOS CAMPOS POR INTERFAZ
			LinkedHashMap columnWidths = new LinkedHashMap();
			// These 15 widths pair with the 15 names above and sum to 191, the longest stretch of
			// a line this layout reads.
			columnWidths.put(interfaceName, "3;4;4;10;10;10;10;10;40;18;40;10;16;3;3");
			t.setColumnWidths(columnWidths);

			// REALIZO LA TRANSFORMACION
			t.doTransform(entrada, interfaceName);

			System.out.println("Se realizo la transformacion OK!!!");

		}
		catch (Exception e)
		{
			System.out.println("Se produjo una excepcion!!!: " + e.getMessage());
		}
	}

}
