package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.mule.umo.transformer.TransformerException;
import org.springframework.util.StringUtils;

public class DelimiterBasedTextFileToListOfMapsTransformer extends AbstractDelimiterBasedTextFileTransformer {

	private static final long serialVersionUID = -987449246091911562L;
	private static final String COLUMN_NAMES_SEPARATOR = ";";
	
	private HashMap columnNames; //Nombres de las columnas por codigo de interface, separados por ;
	
	/* (non-Javadoc)
	 * @see org.mule.transformers.AbstractTransformer#doTransform(java.lang.Object, java.lang.String)
	 */
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		try {
			MessageEnvelope messageEnvelope = (MessageEnvelope)src;
			byte[] csvByteArray = (byte[])messageEnvelope.getData();
			messageEnvelope.setData(this.doTransform(csvByteArray,messageEnvelope.getInterfaceDescriptorName(),encoding));
			return src;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TransformerException(this,e);
		}
	}

	/**
	 * Convierte cada linea del archivo en un Map usando los nombres de
	 * columna configurados para la interface. Con header y footer se
	 * saltea la primera linea y se corta en la marca de fin de archivo.
	 */
	private final List doTransform (byte[] csvByteArray, String interfaceCode, String encoding) throws Exception {
		List results = new ArrayList();
		String fileAsString = new String(csvByteArray, encoding);
		//Convertir el archivo a lineas...
		BufferedReader bufferedReader = new BufferedReader (new StringReader(fileAsString));
		String linea = bufferedReader.readLine();
		//Skipear la linea del header
		if (this.isUseHeaderAndFooter()) 
			linea = bufferedReader.readLine();
		while (linea != null) {
			// Lines after the END mark are ignored; without header and footer every line is data.
			if (this.isUseHeaderAndFooter() && StringUtils.trimAllWhitespace(linea).equals(EOF_MARK))
				break;
			// Adjacent delimiters give an empty value, so every value keeps its column.
			String[] values = StringUtils.delimitedListToStringArray(linea,this.getDelimiterFromMap());
			int column = 0;
			// Throws NullPointerException if no column names are set for interfaceCode.
			StringTokenizer tokenizerFields = new StringTokenizer((String)this.getColumnNames().get(interfaceCode),COLUMN_NAMES_SEPARATOR);
			// LinkedHashMap keeps the configured column order.
			LinkedHashMap map = new LinkedHashMap();
			while (tokenizerFields.hasMoreTokens()) {
				String key = tokenizerFields.nextToken();
				// Throws ArrayIndexOutOfBoundsException when a line has fewer values than configured
				// columns; extra values are dropped.
				String value = values[column++];
				String valueWithNoLeadingSpace = StringUtils.trimLeadingWhitespace(value); 
				String valueWithNoSpace = StringUtils.trimTrailingWhitespace(valueWithNoLeadingSpace);
				map.put(key,valueWithNoSpace);
			}
			results.add(map);
			linea = bufferedReader.readLine(); 
		}
		bufferedReader.close();
		return results;
	}

	public HashMap getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(HashMap columnNames) {
		this.columnNames = columnNames;
	}	

	public static void main(String[] args) {
		try {
			File f = new File ("c:\\Temp\\input\\COI0080410120070206BRL22.txt");
			byte[] entrada = new byte[(int)f.length()];
			FileInputStream fis = new FileInputStream (f);
			fis.read(entrada);
			fis.close();
			DelimiterBasedTextFileToListOfMapsTransformer t = new DelimiterBasedTextFileToListOfMapsTransformer();
			t.setUseHeaderAndFooter(true);
			t.setDelimiter("TAB");
			HashMap columnNames = new HashMap();
			columnNames.put("COI0080","Period;Fiscal Year;Company Code;Profit Center;Cost Center;Cost Element;Total Value;Currency");
			t.setColumnNames(columnNames);
			t.doTransform(entrada,"COI0080","UTF-8");
			System.out.println("Se realizo la transformacion OK!!!");
		} catch (Exception e) {
			System.out.println("Se produjo una excepcion!!!: " + e.getMessage());
		}
		
	}	
	
}
