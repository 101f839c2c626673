package com.torletix.interfaces.transformers.beans;

import java.util.List;

/**
 * Remito de un viaje con sus cargas, serializado por XStream en ListOfMapsToXMLTransformer.
 */
public class Remito {
	private String idRemito;
	private String codigoCliente;
	private List<Carga> cargas;

	/**
	 * Leaves every field null, cargas included.
	 */
	public Remito() {
	}

	public Remito(String idRemito, String codigoCliente, List<Carga> cargas) {
		this.idRemito = idRemito;
		this.codigoCliente = codigoCliente;
		this.cargas = cargas;
	}

	public String getIdRemito() {
		return idRemito;
	}

	/**
	 * Returns the held list itself, so changes made through it reach this remito.
	 */
	public List<Carga> getCargas() {
		return cargas;
	}
}
