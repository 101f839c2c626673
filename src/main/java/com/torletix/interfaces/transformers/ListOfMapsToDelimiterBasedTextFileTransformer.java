package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.umo.transformer.TransformerException;

/**
 * <code>ListOfMapsToDelimiterBasedTextFileTransformer</code> Esta clase transforma un ArrayList de
 * LinkedHashMap a un TextFile delimitado
 */
public class ListOfMapsToDelimiterBasedTextFileTransformer extends AbstractDelimiterBasedTextFileTransformer
{

	private static final long serialVersionUID = 2914596286734652009L;

	private static final Log logger;
	/**
	 * Sets line.separator for the whole JVM, not just this class, when the class is first loaded
	 * and before any writer here is created.
	 */
	static
	{
		System.setProperty("line.separator", "\n");
		logger = LogFactory.getLog(ListOfMapsToDelimiterBasedTextFileTransformer.class);
	}

	public ListOfMapsToDelimiterBasedTextFileTransformer()
	{
		super();
	}

	protected Object doTransform(Object src, String encoding) throws TransformerException
	{
		try
		{
			logger.debug("Transformando de lista de mapas a CSV");
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			messageEnvelope.setData(doTransform(records, encoding));
			return src;
		}
		catch (Exception e)
		{
			throw new TransformerException(this, e);
		}
	}

	/**
	 * Writes one line per record, optionally with a header of column names and an "END" trailer.
	 * The bytes are written in the given encoding.
	 */
	public byte[] doTransform(List records, String encoding) throws Exception
	{
		Iterator it = records.iterator();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(baos, encoding);
		BufferedWriter bw = new BufferedWriter(osw);
        
		if (isUseHeaderAndFooter())
		{
			if (isUseRowTypeIndicator())
			{
				bw.write("H");
			}
			
			// Header names come from the first record only. With the header on, an empty list
			// throws IndexOutOfBoundsException, and each record must be a LinkedHashMap.
			Iterator itHeader = ((LinkedHashMap) records.get(0)).keySet().iterator();//recorro los keySet del primer Map de la lista para tomar el header de los campos
			while(itHeader.hasNext())
			{
				String columnName = (String) itHeader.next();
				bw.write(columnName);
				// Every name, the last one included, is followed by a delimiter.
				bw.write(getDelimiterFromMap());
			}
			bw.newLine();
		}
		
		while (it.hasNext())
		{
			if (isUseRowTypeIndicator())
			{
				// The row type letter has no delimiter after it, so it runs straight into the
				// first value.
				bw.write("D");
			}
			LinkedHashMap currentRecord = (LinkedHashMap) it.next();
			Iterator it2 = currentRecord.values().iterator();
			boolean first = true;
			while (it2.hasNext())
			{
				if (!first)
				{
					bw.write(getDelimiterFromMap());
				}

				Object currentValue = it2.next();
				// A null value leaves an empty field, but its delimiter is still written so
				// columns stay aligned. With delimiter ";", the values A, null, C give "A;;C".
				if (currentValue != null)
				{
					bw.write(currentValue.toString());
				}
				first = false;
			}

			// Skipped for a record with no values, which becomes an empty line.
			if (!first && isUseDelimiterAtEOL())
			{
				bw.write(getDelimiterFromMap());
			}
			
			bw.newLine();
		}
		
		if (isUseHeaderAndFooter())
		{
			if (isUseRowTypeIndicator())
			{
				bw.write("T");
			}
			bw.write("END");
			bw.newLine();
		}
		
		bw.flush();
		// ByteArrayOutputStream still returns its content after close.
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
			// //////////////////////////
			List entrada = new ArrayList();

			LinkedHashMap record1 = new LinkedHashMap();
			record1.put("COL1", "VALOR1");
			record1.put("COL2", "VALOR2");
			record1.put("COL3", "VALOR3");

			entrada.add(record1);

			LinkedHashMap record2 = new LinkedHashMap();
			record2.put("COL1", "VALOR4");
			record2.put("COL2", "VALOR5");
			record2.put("COL3", "VALOR6");

			entrada.add(record2);

			// /////////
			// INSTANCIO EL TRANFORMER y LE PONGO LOS PARAMETROS
			// ////////
			ListOfMapsToDelimiterBasedTextFileTransformer t = new ListOfMapsToDelimiterBasedTextFileTransformer();

			t.setUseHeaderAndFooter(true);
			t.setDelimiter("TAB");

			// REALIZO LA TRANSFORMACION
			byte[] salida = t.doTransform(entrada, "UTF-8");

			// ESCRIBO EL ARCHIVO DE RESULTADO			
	         FileOutputStream os = new FileOutputStream("c:\\Temp\\output\\prueba.txt");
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
