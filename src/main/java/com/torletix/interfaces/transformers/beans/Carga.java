/*
 * Holds one load line of a delivery note as four strings (unit of measure, volume, product code
 * and product description), all set by the constructor; Remito keeps a list of these.
 */
package com.torletix.interfaces.transformers.beans;

/**
 * Carga de un remito, serializada por XStream en ListOfMapsToXMLTransformer.
 */
public class Carga {
	private String unidadDeMedida;
	private String volumen;
	private String codigoDeProducto;
	private String descripcionDeProducto;

	public Carga(String unidadDeMedida, String volumen, String codigoDeProducto, String descripcionDeProducto) {
		this.unidadDeMedida = unidadDeMedida;
		this.volumen = volumen;
		this.codigoDeProducto = codigoDeProducto;
		this.descripcionDeProducto = descripcionDeProducto;
	}
}
