/*
 * Turns a list of row maps, one row per carga, into an XStream XML string for a single viaje.
 * doTransformar groups consecutive rows sharing idRemito into Remito beans holding their Carga
 * beans. It then wraps every remito in one Viaje and serializes that Viaje inside a list. Failures
 * are logged at debug level and rethrown as TransformerException.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.transformers.beans.Carga;
import com.torletix.interfaces.transformers.beans.Remito;
import com.torletix.interfaces.transformers.beans.Viaje;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.umo.transformer.TransformerException;

public class ListOfMapsToXMLTransformer extends
	AbstractDelimiterBasedTextFileTransformer {
    private static final long serialVersionUID = -987449246091911562L;
    private static final Log logger = LogFactory
	    .getLog(ListOfMapsToXMLTransformer.class);
    private static final String COLUMN_NAMES_SEPARATOR = ";";
    private HashMap columnNames;

    public ListOfMapsToXMLTransformer() {
	super();
    }

    @Override
    protected Object doTransform(Object src, String encoding)
	    throws TransformerException {
	try {
	    // The payload must be a List of Map<String,String>; a ClassCastException here, or any
	    // error below, ends up wrapped in the TransformerException.
	    return doTransformar((List) src, "");
	} catch (Exception e) {
	    logger.debug("", e);
	    throw new TransformerException(this, e);
	}
    }

    private final Object doTransformar(List lista, String interfaceCode)
	    throws Exception {
	List<Viaje> viajes = new ArrayList<Viaje>();
	Remito remito = new Remito();
	List<Remito> remitos = new ArrayList<Remito>();
	List<Carga> cargas = new ArrayList<Carga>();
	XStream xstream = new XStream();
	String IdViaje = null;
	String dominioChasis = null;
	String dominioAcoplado = null;
	String FechaSalida = null;
	String codigoSucursal = null;
	String CuitTransportista = null;
	String idRemitoActual = null;
	String idRemitoAnterior = null;
	Boolean agregado = false;
	String codigoCliente = null;

	for (Object o : lista) {
	    Map<String, String> mapa = (Map) o;

	    agregado = false;

	    Carga cargaActual = new Carga(mapa.get("unidadDeMedida"), mapa
		    .get("volumen"), mapa.get("codigoDeProducto"), mapa
		    .get("descripcionDeProducto"));

	    // Trip-level fields are overwritten on every row, so the Viaje built after the loop
	    // carries the last row's values; with an empty list they stay null and one Viaje with no
	    // remitos is still produced.
	    IdViaje = mapa.get("numeroViaje");
	    dominioChasis = mapa.get("patente1");
	    dominioAcoplado = mapa.get("patente2");
	    String patente3 = mapa.get("patente3");
	    FechaSalida = mapa.get("fechaSalida");
	    codigoSucursal = mapa.get("origenLocalidad");
	    CuitTransportista = mapa.get("cuitTransportista");
	    idRemitoActual = mapa.get("idRemito");
	    codigoCliente = mapa.get("codigoCliente");

	    // A new Remito starts whenever idRemito differs from the current one, so rows must arrive
	    // grouped by remito: ids A, A, B give two remitos holding two and one cargas, while A, B,
	    // A gives three remitos, two of them with id A. A row without idRemito throws
	    // NullPointerException.
	    if (!idRemitoActual.equals(remito.getIdRemito())) {
		remito = new Remito(idRemitoActual, mapa
			.get("codigoCliente"), new ArrayList<Carga>());
		remitos.add(remito);
	    }

	    remito.getCargas().add(cargaActual);
	}

	Viaje viaje = new Viaje(IdViaje, dominioChasis, dominioAcoplado,
		FechaSalida, codigoSucursal, CuitTransportista, remitos);
	viajes.add(viaje);

	// Element names for the list and bean types are registered before toXML runs, since they
	// decide the tag names written into the output.
	xstream.alias("viajes", List.class);
	xstream.alias("viaje", com.torletix.interfaces.transformers.beans.Viaje.class);
	xstream.alias("remito",
		com.torletix.interfaces.transformers.beans.Remito.class);
	xstream.alias("carga", com.torletix.interfaces.transformers.beans.Carga.class);

	String xml = xstream.toXML(viajes);

	logger.debug(xml);
	return xml;
    }

    public HashMap getColumnNames() {
	return columnNames;
    }

    public void setColumnNames(HashMap columnNames) {
	this.columnNames = columnNames;
    }

    public static void main(String[] args) {
    }
}
