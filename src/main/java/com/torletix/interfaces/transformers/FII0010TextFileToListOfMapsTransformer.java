/*
 * Parses a ';'-separated text file into a list of maps, one per line: the first line is the
 * header, the last is the footer, and each line in between is a detail, each kind named by its own
 * column list. A second pass gives every map the full set of keys, adding other kinds' columns as
 * null and filling each key still null from the header, so every row carries the header's data.
 * doTransform replaces the envelope's byte data with this list.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;
import org.springframework.util.StringUtils;

public class FII0010TextFileToListOfMapsTransformer extends AbstractTransformer {

	private static final String COLUMN_NAMES_SEPARATOR = ";";
	private static final String VALUES_SEPARATOR = ";";
	
	/**
	 * Each holds ';'-separated column names whose order must match the value positions on lines of
	 * that kind.
	 */
	private String headerColumnNames;
	private String detailColumnNames;
	private String footerColumnNames;
	
	
	public String getDetailColumnNames() {
		return detailColumnNames;
	}
	public void setDetailColumnNames(String detailColumnNames) {
		this.detailColumnNames = detailColumnNames;
	}
	public String getFooterColumnNames() {
		return footerColumnNames;
	}
	public void setFooterColumnNames(String footerColumnNames) {
		this.footerColumnNames = footerColumnNames;
	}
	public String getHeaderColumnNames() {
		return headerColumnNames;
	}
	public void setHeaderColumnNames(String headerColumnNames) {
		this.headerColumnNames = headerColumnNames;
	}
	
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		try {
			MessageEnvelope messageEnvelope = (MessageEnvelope)src;
			byte[] csvByteArray = (byte[])messageEnvelope.getData();
			messageEnvelope.setData(this.doTransform(csvByteArray, encoding));
			return src;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TransformerException(this,e);
		}
	}	

	private final List doTransform (byte[] csvByteArray, String encoding) throws Exception {
		List results = new ArrayList();
		String fileAsString = new String(csvByteArray, encoding);
		//Convertir el archivo a lineas...
		BufferedReader bufferedReader = new BufferedReader (new StringReader(fileAsString));
		// Reading one line ahead lets the loop tell the footer, the only line with no successor,
		// apart from the details.
		String lineaActual = bufferedReader.readLine();
		String lineaSiguiente = bufferedReader.readLine();
		//Procesar header
		results.add(generateMapFromLine(lineaActual,headerColumnNames));
		//Procesar detalles y footer
		String currentLineColumnNames = detailColumnNames;
		while (lineaSiguiente != null) {
			lineaActual = lineaSiguiente;
			lineaSiguiente = bufferedReader.readLine();
			// A 4-line file becomes header, detail, detail, footer; in a 2-line file there are no
			// details and the second line is the footer.
			if (lineaSiguiente == null)
				currentLineColumnNames = footerColumnNames;
			results.add(generateMapFromLine(lineaActual,currentLineColumnNames));
		}
		//Completar el mapa del header con valores null para las columnas de detalle y footer
		Iterator it = results.iterator();
		// The first map is the header because it was added before the loop.
		LinkedHashMap headerMap = (LinkedHashMap)it.next();
		addNullEntriesForMap(detailColumnNames+VALUES_SEPARATOR+footerColumnNames, headerMap);
		while (it.hasNext()) {
			LinkedHashMap currentDetailMap = (LinkedHashMap)it.next();
			// The last map is the footer, so it only gains null detail columns; any other map is a
			// detail and gains null header and footer columns. Afterwards the header's values fill
			// every key still null, while a row's own non-null values, such as its SEQ_NUMBER, are
			// kept.
			if (!it.hasNext())
				addNullEntriesForMap(detailColumnNames, currentDetailMap);
			else
				addNullEntriesForMap(headerColumnNames+VALUES_SEPARATOR+footerColumnNames, currentDetailMap);
			//Completar el map actual con los datos del header que le falten
			putAllNotReplacing (currentDetailMap,headerMap);  
		}

	    return results;		
	}

	
	private LinkedHashMap generateMapFromLine (String line, String columnNames) {
		LinkedHashMap map = new LinkedHashMap();
		// Empty values between adjacent ';' are kept, so positions stay aligned. A line with fewer
		// values than names throws ArrayIndexOutOfBoundsException, extra values are dropped, and
		// values are not trimmed.
		String[] values = StringUtils.delimitedListToStringArray(line,VALUES_SEPARATOR); 
		StringTokenizer tokenizerFields = new StringTokenizer(columnNames,COLUMN_NAMES_SEPARATOR);
		int i = 0;
		while (tokenizerFields.hasMoreTokens()) {
			String key = tokenizerFields.nextToken();
			String value = values[i];
			map.put(key,value);
			i++;
	    }
		return map;
    }
	
	
	/**
	 * A key mapped to null counts as missing and is overwritten; non-null values in to are kept.
	 * Existing keys keep their position in a LinkedHashMap.
	 */
	private void putAllNotReplacing (Map to, Map from) {
		Iterator it = from.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry currentEntry = (Map.Entry)it.next();
			if (to.get(currentEntry.getKey()) == null)
				to.put(currentEntry.getKey(),currentEntry.getValue());
		}
	}
	
	/**
	 * Only absent or null keys are set, so existing values survive. New keys are appended after
	 * the row's own columns in its LinkedHashMap.
	 */
	private void addNullEntriesForMap(String columnNames, Map to) {
		StringTokenizer tokenizer = new StringTokenizer(columnNames,VALUES_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			String key = tokenizer.nextToken();
			if (to.get(key) == null)
				to.put(key,null);
		}
	}
	
	
	/**
	 * Runs the parse directly on a local file with sample header, detail and footer layouts and
	 * prints either success or the exception message.
	 */
	public static void main(String[] args) {
		try {
			File f = new File ("c:\\Temp\\input\\FII0010440120071120CHI.txt");
			byte[] entrada = new byte[(int)f.length()];
			FileInputStream fis = new FileInputStream (f);
			fis.read(entrada);
			fis.close();
			FII0010TextFileToListOfMapsTransformer t = new FII0010TextFileToListOfMapsTransformer();
			t.setHeaderColumnNames("ID_INTERFACE;IDENT_NUMBER;LINE_ID;SEQ_NUMBER;DOC_DATE;DOC_TYPE;COMPANY_CODE;POST_DATE;CURRENCY;RATE;RATE_DECIMAL;REFERENCE;DOC_HEADER_TXT");
			t.setDetailColumnNames("ID_INTERFACE;IDENT_NUMBER;LINE_ID;SEQ_NUMBER;POSTING_KEY;ACCOUNT;SPECIAL_GL_IND;AMOUNT_DOC_CUR;AMOUNT_DECIMAL;PROFIT_CENTER;COST_CENTER;TEXT;PLANT;PAYMENT_METHOD;PAYMENT_TERMS;PAYMENT_BLOCK;TAX_CODE;INTERNAL_ORDER;BUSINESS_PLACE;ASSIGNMENT;ASSET;ASSET_SUB");
			t.setFooterColumnNames("ID_INTERFACE;IDENT_NUMBER;LINE_ID;SEQ_NUMBER;TOTAL_OF_CRED;CRED_DECIMAL;TOTAL_OF_DEBI;DEB_DECIMAL");
			t.doTransform(entrada, "UTF-8");
			System.out.println("Se realizo la transformacion OK!!!");
		} catch (Exception e) {
			System.out.println("Error!: " + e.getMessage());
		}
	}
	
}
