package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;

/**
 * <code>ListOfMapsToXLSTransformer</code> Esta clase transforma un ArrayList de LinkedHashMap a
 * XLS, opcionalmente con HEADER y FOOTER con etiquetas H , D y T (Header, Data y Trailer)
 */
public class ListOfMapsToXLSTransformer extends AbstractTransformer
{
	// HEADER Y FOOTER
	private boolean useHeaderAndFooter = true;

	/**
	 * Row type labels written in the first column when header and footer are on.
	 */
	private static final String XLS_REG_HEADER_NAME = "H";
	private static final String XLS_REG_DETAIL_NAME = "D";
	private static final String XLS_REG_FOOTER_NAME = "T";
	private static final String EOF_MARK = "END";

	public boolean isUseHeaderAndFooter()
	{
		return useHeaderAndFooter;
	}

	public void setUseHeaderAndFooter(boolean useHeaderAndFooter)
	{
		this.useHeaderAndFooter = useHeaderAndFooter;
	}

	/**
	 * Replaces the envelope's List payload with the XLS bytes and returns the same envelope;
	 * failures surface as TransformerException.
	 */
	protected Object doTransform(Object src, String encoding) throws TransformerException
	{
		try
		{
			logger.debug("Transformando de lista de mapas a XLS");
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			messageEnvelope.setData(doTransform(records));
			return src;
		}
		catch (Exception e)
		{
			throw new TransformerException(this, e);
		}
	}

	/**
	 * Builds a one-sheet workbook. With header and footer on and two records, row 0 holds "H" and
	 * the column names, rows 1 and 2 hold "D" and the values, and row 3 holds "T" and "END". With
	 * them off, values start at column 0 of row 0 and no labels are written.
	 */
	public byte[] doTransform(List records) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		WritableWorkbook wb = Workbook.createWorkbook(os);
		WritableSheet sheet = wb.createSheet("main sheet", 0);

		int columnIndex = 0; // Column currently being processed
		int rowIndex = 0; // Row currently being processed

		if (isUseHeaderAndFooter())
		{// Agrego columna con indicador de registro HEADER en la primera columna
			// Header names come from the first record only. With the header on, an empty list
			// throws IndexOutOfBoundsException, and records must be LinkedHashMaps.
			sheet.addCell(new Label(0, 0, XLS_REG_HEADER_NAME));
			columnIndex++;
			// recorro los keySet del primer Map de la lista para tomar el header de los campos
			Iterator itHeader = ((LinkedHashMap) records.get(0)).keySet().iterator();
			while (itHeader.hasNext())
			{
				String columnName = (String) itHeader.next();
				sheet.addCell(new Label(columnIndex, 0, columnName));
				columnIndex++;
			}
			// Reset so each detail row starts again at column 0.
			columnIndex = 0;
			rowIndex = 1; // Comenzar a escribir en la siguiente fila
		}

		Iterator it = records.iterator();
		while (it.hasNext())
		{
			if (isUseHeaderAndFooter())
			{// Agrego columna con indicador de registro DETAIL en la primera columna
				sheet.addCell(new Label(columnIndex, rowIndex, XLS_REG_DETAIL_NAME));
				columnIndex++;
			}
			LinkedHashMap currentRecord = (LinkedHashMap) it.next();
			Iterator it2 = currentRecord.values().iterator();
			while (it2.hasNext())
			{
				Object currentValue = it2.next();
				// A null leaves the cell empty, but columnIndex still advances so later values
				// stay under their headers.
				if (currentValue != null)
				{
					sheet.addCell(new Label(columnIndex, rowIndex, currentValue.toString()));
				}

				columnIndex++;
			}
			rowIndex++;
			// Reset before the next row; the footer is written starting from column 0.
			columnIndex = 0;
		}
		if (isUseHeaderAndFooter())
		{
			sheet.addCell(new Label(columnIndex, rowIndex, XLS_REG_FOOTER_NAME));
			columnIndex++;
			sheet.addCell(new Label(columnIndex, rowIndex, EOF_MARK));
		}

		// The workbook is written and then closed before its bytes are taken from the stream.
		wb.write();
		wb.close();
		return os.toByteArray();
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
			ListOfMapsToXLSTransformer t = new ListOfMapsToXLSTransformer();

			t.setUseHeaderAndFooter(true);

			// REALIZO LA TRANSFORMACION
			byte[] salida = t.doTransform(entrada);

			// ESCRIBO EL ARCHIVO DE RESULTADO			
	         FileOutputStream os = new FileOutputStream("c:\\Temp\\output\\prueba.xls");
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
