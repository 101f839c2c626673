/*
 * Spells a whole number in Spanish words. The public leer parses the string, handles zero and adds
 * the trailing space. The private leer splits the value into millions, thousands and a last group
 * of three digits. Each group is spelled by leerCentenas, and apocopar shortens it before 'mil' or
 * 'millones'.
 */
package com.torletix.interfaces.util;

/**
 * Escribe en letras (castellano, minusculas, sin acentos) el numero entero contenido en un
 * String, seguido de un espacio: "1234" da "mil doscientos treinta y cuatro ".
 */
public class NumberSpeller {

	private static final NumberSpeller instance = new NumberSpeller();

	/**
	 * Indexed 0 to 29, since each number up to twenty-nine is written as one word.
	 */
	private static final String[] UNIDADES = { "", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho",
			"nueve", "diez", "once", "doce", "trece", "catorce", "quince", "dieciseis", "diecisiete", "dieciocho",
			"diecinueve", "veinte", "veintiuno", "veintidos", "veintitres", "veinticuatro", "veinticinco",
			"veintiseis", "veintisiete", "veintiocho", "veintinueve" };

	/**
	 * Slots 0 to 2 stay empty because values under 30 never reach this table.
	 */
	private static final String[] DECENAS = { "", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta",
			"ochenta", "noventa" };

	private static final String[] CENTENAS = { "", "ciento", "doscientos", "trescientos", "cuatrocientos",
			"quinientos", "seiscientos", "setecientos", "ochocientos", "novecientos" };

	public static NumberSpeller getInstance() {
		return instance;
	}

	public String leer(String numero) {
		// Long.parseLong throws NumberFormatException on decimals or any other non-digit text.
		long valor = Long.parseLong(numero.trim());
		if (valor == 0) {
			return "cero ";
		}
		return leer(valor) + " ";
	}

	private String leer(long valor) {
		long millones = valor / 1000000;
		long miles = (valor % 1000000) / 1000;
		StringBuffer texto = new StringBuffer();
		if (millones == 1) {
			texto.append("un millon");
		} else if (millones > 1) {
			// Millions recurse, so for 31000000 the value 31 spells 'treinta y uno', which is
			// shortened to 'treinta y un millones'.
			texto.append(apocopar(leer(millones))).append(" millones");
		}
		if (miles == 1) {
			texto.append(" mil");
		} else if (miles > 1) {
			texto.append(" ").append(apocopar(leerCentenas((int)miles))).append(" mil");
		}
		// A zero group spells as an empty string, so 21000 gives 'veintiun mil' plus a trailing
		// space that trim removes.
		texto.append(" ").append(leerCentenas((int)(valor % 1000)));
		return texto.toString().trim();
	}

	private String leerCentenas(int valor) {
		// Exactly 100 is 'cien'; 101 to 199 use 'ciento', as in 'ciento uno'.
		if (valor == 100) {
			return "cien";
		}
		int resto = valor % 100;
		String decenas;
		if (resto < 30) {
			decenas = UNIDADES[resto];
		} else {
			decenas = DECENAS[resto / 10] + (resto % 10 > 0 ? " y " + UNIDADES[resto % 10] : "");
		}
		return (CENTENAS[valor / 100] + " " + decenas).trim();
	}

	/** "uno" delante de mil o millones se escribe "un": veintiun mil, treinta y un millones. */
	private String apocopar(String texto) {
		return texto.endsWith("uno") ? texto.substring(0, texto.length() - 1) : texto;
	}
}
