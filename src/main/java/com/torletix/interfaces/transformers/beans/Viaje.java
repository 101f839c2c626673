/*
 * Holds one trip as six strings plus its list of Remito beans, all filled by the constructor.
 */
package com.torletix.interfaces.transformers.beans;

import java.util.List;

/**
 * Viaje con sus remitos, serializado por XStream en ListOfMapsToXMLTransformer.
 */
public class Viaje {
	private String idViaje;
	private String dominioChasis;
	private String dominioAcoplado;
	private String fechaSalida;
	private String codigoSucursal;
	private String cuitTransportista;
	private List<Remito> remitos;

	public Viaje(String idViaje, String dominioChasis, String dominioAcoplado, String fechaSalida,
			String codigoSucursal, String cuitTransportista, List<Remito> remitos) {
		this.idViaje = idViaje;
		this.dominioChasis = dominioChasis;
		this.dominioAcoplado = dominioAcoplado;
		this.fechaSalida = fechaSalida;
		this.codigoSucursal = codigoSucursal;
		this.cuitTransportista = cuitTransportista;
		// The list is stored by reference, so later changes to the caller's list show in this
		// bean.
		this.remitos = remitos;
	}
}
