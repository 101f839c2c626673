/*
 * Holds a map of per-interface entries keyed by interface name and lets subclasses split one entry
 * into its ';'-separated parts as a list.
 */
package com.torletix.interfaces.transformers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.transformers.AbstractTransformer;

/**
 * 
 * Transforma un archivo de texto de ancho de columnas fijo a 
 * una lista de mapas en donde cada mapa representa una linea.
 *
 */
public abstract class AbstractFixedWidthBasedTextFileTransformer extends AbstractTransformer {

	private Map columnWidths;
	protected static final String mapEntriesSeparator = ";";
	protected final static Log logger = LogFactory
			.getLog(AbstractFixedWidthBasedTextFileTransformer.class);

	public void setColumnWidths(Map columnWidths) {
		this.columnWidths = columnWidths;
	}

	public Map getColumnWidths() {
		return columnWidths;
	}
	
	/**
	 * Looks up the entry for interfaceName in the given map and splits it on ';'. StringTokenizer
	 * drops empty parts, so "3;;5" gives [3, 5]. A missing entry is logged and raised as a
	 * RallyTransformerException.
	 */
	protected List transformMapEntryToList (String interfaceName, Map source) {
		List results = new ArrayList();
		String interfaceMapEntry = (String)source.get(interfaceName);
		if (interfaceMapEntry == null) {
			String message = "No se pudo encontrar entrada en el mapa del transformer para la interface " + interfaceName; 
			logger.error(message);
			throw new RallyTransformerException(message);
		}
		StringTokenizer mapEntryTokenizer = new StringTokenizer(interfaceMapEntry,mapEntriesSeparator);
		while (mapEntryTokenizer.hasMoreTokens())
			results.add(mapEntryTokenizer.nextToken());
		return results;
	}

}
