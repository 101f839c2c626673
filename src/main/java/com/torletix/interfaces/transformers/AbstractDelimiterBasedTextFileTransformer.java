package com.torletix.interfaces.transformers;

import java.util.HashMap;

import org.mule.transformers.AbstractTransformer;

/**
 * 
 * Base de los transformers de archivos de texto delimitados.
 * Mantiene el delimitador a utilizar y las opciones de formato
 * del archivo (header y footer, indicador de tipo de fila,
 * delimitador al final de la linea).
 * 
 *
 */
public abstract class AbstractDelimiterBasedTextFileTransformer extends AbstractTransformer {

	/**
	 * Holds a key of the delimiters map (COMMA, DOTANDCOMMA, TAB), not the delimiter character
	 * itself.
	 */
	private String delimiter;
	private boolean useHeaderAndFooter = true;
	private boolean useRowTypeIndicator = false;
	private boolean useDelimiterAtEOL = true;
	/**
	 * Any other key makes getDelimiterFromMap return null.
	 */
	private final static HashMap delimiters = new HashMap();

	static {
		delimiters.put("COMMA", ",");
		delimiters.put("DOTANDCOMMA", ";");
		delimiters.put("TAB", "\t");
	};
	
	protected final static String XLS_REG_HEADER_NAME = "H";
	protected final static String XLS_REG_DETAIL_NAME = "D";
	protected final static String XLS_REG_FOOTER_NAME = "T";	
	/**
	 * Trailing line that ends the data when header and footer are in use; whitespace is ignored
	 * when comparing.
	 */
	protected final static String EOF_MARK = "END";

	/**
	 * Returns null when the configured key is not one of the three registered names.
	 */
	protected String getDelimiterFromMap () {
		return (String)delimiters.get(delimiter);
	}
	
	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public boolean isUseHeaderAndFooter() {
		return useHeaderAndFooter;
	}

	public void setUseHeaderAndFooter(boolean useHeaderAndFooter) {
		this.useHeaderAndFooter = useHeaderAndFooter;
	}

	public boolean isUseRowTypeIndicator() {
		return useRowTypeIndicator;
	}

	public void setUseRowTypeIndicator(boolean _useRowTypeIndicator) {
		this.useRowTypeIndicator = _useRowTypeIndicator;
	}

	public boolean isUseDelimiterAtEOL() {
		return useDelimiterAtEOL;
	}

	public void setUseDelimiterAtEOL(boolean _useDelimiterAtEOL) {
		this.useDelimiterAtEOL = _useDelimiterAtEOL;
	}
	
}
