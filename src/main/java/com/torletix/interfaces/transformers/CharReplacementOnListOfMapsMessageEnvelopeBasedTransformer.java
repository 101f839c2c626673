/*
 * Unwraps a MessageEnvelope holding a list of row maps and, in place, replaces one substring with
 * another in the chosen columns of every row, then returns the same envelope.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;
import org.springframework.util.StringUtils;

public class CharReplacementOnListOfMapsMessageEnvelopeBasedTransformer extends AbstractTransformer {
	
	private String listOfColumns;
	private String stringToRemove;
	private String stringToAdd;
	
	protected Object doTransform(Object src, String encoding)
			throws TransformerException {
		MessageEnvelope messageEnvelope = (MessageEnvelope)src;
		List listOfMaps = (List)messageEnvelope.getData(); 
		messageEnvelope.setData(this.doTransform(listOfMaps));
		return src;
	}
	
	/**
	 * Reemplaza stringToRemove por stringToAdd en las celdas de tipo String
	 * de las columnas indicadas (separadas por coma) de cada fila.
	 */
	private final List doTransform(List listOfMaps) throws TransformerException {
		Iterator it = listOfMaps.iterator();
		while (it.hasNext()) {
			Map currentRow = (Map)it.next();
	        // A new tokenizer is needed for each row because a StringTokenizer is used up after
	        // one pass. Names are split on ',' without trimming, so "a, b" looks up " b".
	        StringTokenizer strtok = new StringTokenizer(getListOfColumns(),",");
	        while(strtok.hasMoreElements()) {
	        	String currentColumn = (String)strtok.nextElement();
	        	Object currentCell = currentRow.get(currentColumn);
	        	// Absent, null and non-String cells are left untouched. Spring's replace changes
	        	// every occurrence, so removing "." with an empty stringToAdd turns "1.234.5" into
	        	// "12345". An empty or null stringToRemove, or a null stringToAdd, leaves the text
	        	// unchanged.
	        	if (currentCell != null && currentCell instanceof String)
	        		currentRow.put(currentColumn,StringUtils.replace((String)currentCell,stringToRemove,stringToAdd));
	        }
		}
		return listOfMaps;
	}

	public String getListOfColumns() {
		return listOfColumns;
	}

	public void setListOfColumns(String listOfColumns) {
		this.listOfColumns = listOfColumns;
	}
	
	public String getStringToAdd() {
		return stringToAdd;
	}

	public void setStringToAdd(String stringToAdd) {
		this.stringToAdd = stringToAdd;
	}

	public String getStringToRemove() {
		return stringToRemove;
	}

	public void setStringToRemove(String stringToRemove) {
		this.stringToRemove = stringToRemove;
	}
}
