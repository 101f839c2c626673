/*
 * Parses a fixed-width text file describing a viaje into a list of row maps, one per carga. The
 * first line is a header whose trip fields are cut out by character position. Every following line
 * is a carga, and each carga map repeats the header fields so that each row stands alone.
 * doTransform decodes the bytes with the given encoding and wraps any failure in a
 * TransformerException.
 */
package com.torletix.interfaces.transformers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.umo.transformer.TransformerException;

public class ViajesTextFileToListOfMapsTransformer extends
	AbstractDelimiterBasedTextFileTransformer {
    private static final long serialVersionUID = -987449246091911562L;
    private static final String COLUMN_NAMES_SEPARATOR = ";";
    private HashMap columnNames;

    public ViajesTextFileToListOfMapsTransformer() {
	super();
    }

    @Override
    protected Object doTransform(Object src, String encoding)
	    throws TransformerException {
	try {
	    return doTransform((byte[]) src, "", encoding);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new TransformerException(this, e);
	}
    }

    private final Object doTransform(byte[] txtByteArray, String interfaceCode, String encoding)
	    throws Exception {
	List results = new ArrayList();

	String fileAsString = new String(txtByteArray, encoding);
	BufferedReader bufferedReader = new BufferedReader(
		new StringReader(fileAsString));
	// The header is read first; empty input leaves linea null, and the substring calls then throw
	// NullPointerException.
	String linea = bufferedReader.readLine();
	System.out.println(linea);

	// Recupero las columnas del viaje
	String valorCuitTransportista = "";
	// Substring ranges are end-exclusive and untrimmed, so padding spaces stay in the values; the
	// header must be at least 526 characters or a StringIndexOutOfBoundsException is thrown.
	String valorIdViaje = linea.substring(0, 10);
	String valorIdRemito = linea.substring(34, 46);
	// Reassembles twelve characters into a formatted stamp: positions 46 to 58 reading
	// 111122334455 give 1111/22/33 44:55.
	String valorFechaSalida = linea.substring(46, 50) + "/"
		+ linea.substring(50, 52) + "/" + linea.substring(52, 54)
		+ " " + linea.substring(54, 56) + ":"
		+ linea.substring(56, 58);

	valorCuitTransportista = linea.substring(515, 526);
	String origenLocalidad = linea.substring(463, 513);

	// Las lineas siguientes a la cabecera son las cargas del viaje
	for (linea = bufferedReader.readLine(); linea != null; linea = bufferedReader.readLine()) {
	    // Each carga line must reach at least 114 characters to cover the product description
	    // range.
	    String valorNumeroPedido = linea.substring(10, 20);
	    String valorUnidadDeMedida = linea.substring(28, 34);
	    String valorVolumen = linea.substring(34, 49);
	    String valorCodigoDeProducto = linea.substring(49, 74);
	    String valorDescripcionDeProducto = linea.substring(74, 114);
	    Map map = new HashMap();
	    map.put("idViaje", valorIdViaje);
	    map.put("idRemito", valorIdRemito);
	    map.put("fechaSalida", valorFechaSalida);
	    map.put("cuitTransportista", valorCuitTransportista);
	    map.put("origenLocalidad", origenLocalidad);
	    map.put("numeroPedido", valorNumeroPedido);
	    map.put("unidadDeMedida", valorUnidadDeMedida);
	    map.put("volumen", valorVolumen);
	    map.put("codigoDeProducto", valorCodigoDeProducto);
	    map.put("descripcionDeProducto", valorDescripcionDeProducto);
	    results.add(map);
	}
	bufferedReader.close();
	System.out.println(results.toString());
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
	    // Manual run that reads a local sample file whole and parses it as UTF-8, printing only
	    // the exception message on failure.
	    File f = new File("c:\\Temp\\remito.txt");
	    byte[] entrada = new byte[(int) f.length()];
	    FileInputStream fis = new FileInputStream(f);
	    fis.read(entrada);
	    fis.close();

	    new ViajesTextFileToListOfMapsTransformer().doTransform(entrada, "", "UTF-8");

	    System.out.println("Se realizo la transformacion OK!!!");
	} catch (Exception e) {
	    System.out.println("Se produjo una excepcion!!!: "
		    + e.getMessage());
	}
    }
}
