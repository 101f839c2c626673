/*
 * Splits a List held as the envelope data so that each element, with a snapshot of the message
 * properties, goes to the first endpoint whose filter accepts it. initialise copies the list and
 * the properties into per-thread holders and sets the correlation group size to the element count.
 * getMessagePart removes elements as they are routed, and cleanup drops both holders. doTransform
 * parses a fixed-width text file into maps in the same layout as the previous splitter, with some
 * different field ranges.
 */
package com.torletix.interfaces.routers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.impl.MuleMessage;
import org.mule.routing.outbound.AbstractMessageSplitter;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOEndpoint;

public class FilteringListMessageSplitterMessageEnvelopeDatabaseInsertion
		extends AbstractMessageSplitter {
	
	/**
	 * Per-thread holders, so routings on different threads keep separate remaining lists.
	 */
	private final ThreadLocal payloadContext = new ThreadLocal();
	private final ThreadLocal propertiesContext = new ThreadLocal();

	protected void initialise(UMOMessage message) {
		super.initialise(message);

		MessageEnvelope mesEnv = (MessageEnvelope) message.getPayload();

		// Elements are passed on as they are, with no parsing. Data that is not a List, null
		// included, ends in the IllegalArgumentException below, whose message ends with the class
		// name or null.
		Object transformado = mesEnv.getData();

		if (transformado instanceof List) {
			
			// Copied so that removals in getMessagePart leave the envelope's own list intact.
			List payload = new LinkedList((List) transformado);
			
			payloadContext.set(payload);
			
			if (this.enableCorrelation != ENABLE_CORRELATION_NEVER) {
				int groupSize = payload.size();
				message.setCorrelationGroupSize(groupSize);
				if (this.logger.isDebugEnabled()) {
					this.logger
							.debug("java.util.List payload detected, setting correlation group size to "
									+ groupSize);
				}
			}

			Map props = new HashMap();
			Iterator iterator = message.getPropertyNames().iterator();
			while (iterator.hasNext()) {
				String propertyKey = (String) iterator.next();
				props.put(propertyKey, message.getProperty(propertyKey));
			}
			
			propertiesContext.set(props);
			
			return;
			
		}
		
		throw new IllegalArgumentException("The payload for this router "
				+ "must be of type java.util.List. " + (transformado == null ? null : transformado.getClass().getName()));
	}

	protected void cleanup() {

		this.payloadContext.set(null);
		this.propertiesContext.set(null);

		super.cleanup();
		
	}

	protected UMOMessage getMessagePart(UMOMessage message, UMOEndpoint endpoint) {

		List payloads = (List) this.payloadContext.get();
		Iterator i = payloads.iterator();
		while (i.hasNext()) {
			Object payload = i.next();

			// A candidate message is built for every element tried and the filter decides on it;
			// with no filter, the first remaining element is taken.
			UMOMessage result = new MuleMessage(payload, (Map) this.propertiesContext.get());

			if ((endpoint.getFilter() == null) || (endpoint.getFilter().accept(result))) {
				if (this.logger.isDebugEnabled()) {
					this.logger
							.debug("Endpoint filter matched. Routing message over: "
									+ endpoint.getEndpointURI().toString());
				}
				// Removed once routed, so each element reaches at most one endpoint. The null
				// below means no remaining element passed this endpoint's filter.
				i.remove();
				return result;
			}
		}

		return null;
	}
	
	/**
	 * Builds one map per line after the header, repeating the header values in each. A header
	 * shorter than 525 characters or a detail line shorter than 114 makes substring throw.
	 */
	private final List doTransform(byte[] txtByteArray) throws IOException {

		List results = new ArrayList();

		String fileAsString = new String(txtByteArray, "UTF-8");

		BufferedReader bufferedReader = new BufferedReader(new StringReader(
				fileAsString));

		String linea = bufferedReader.readLine();

		String valorCuitTransportista = "";

		// Leo el encabezado.
		String valorIdViaje = linea.substring(0, 10);

		String valorIdRemito = linea.substring(34, 46);

		String valorFechaSalida = linea.substring(46, 50) + "/"
				+ linea.substring(50, 52) + "/" + linea.substring(52, 54) + " "
				+ linea.substring(54, 56) + ":" + linea.substring(56, 58);

		// These ranges differ from the previous splitter: the carrier field is ten characters from
		// 515 and the origin field is 51 characters from 463.
		valorCuitTransportista = linea.substring(515, 525);
		String origenLocalidad = linea.substring(463, 514);
		String localidad;
		// The whole 51-character field must equal the literal exactly, untrimmed, so any padding
		// selects the second code.
		if ("Chacabuco".equals(origenLocalidad))
			localidad = "4330"; // Chacabuco
		else
			localidad = "4320";

		// Leo todos los detalles
		linea = bufferedReader.readLine();

		/*
		 * Los datos que interesan de cada renglon del pedido son: - Posicion
		 * 10-19 (10) Pedido - Posicion 28-33 (6) Unidad de medida - Posicion
		 * 34-48 (15) Volumen - Posicion 49-73 (25) Codigo de producto -
		 * Posicion 74-113 (40) Descripcion
		 */

		while (linea != null) {

			String valorNumeroPedido = linea.substring(10, 20);
			String valorUnidadDeMedida = linea.substring(28, 34);
			String valorVolumen = linea.substring(34, 49);
			String valorCodigoDeProducto = linea.substring(49, 74);
			String valorDescripcionDeProducto = linea.substring(74, 114);

			Map map = new HashMap();

			map.put("numeroViaje", valorIdViaje);
			map.put("idRemito", valorIdRemito.trim());
			map.put("fechaSalida", valorFechaSalida.trim());
			map.put("cuitTransportista", valorCuitTransportista.trim());
			map.put("origenLocalidad", localidad.trim());

			map.put("numeroPedido", valorNumeroPedido.trim());
			map.put("unidadDeMedida", valorUnidadDeMedida.trim());
			// Integer division by 1000 drops the remainder: a field reading 12500 is stored as the
			// Long 12.
			map.put("volumen", Long.valueOf(valorVolumen.trim()) / 1000);
			map.put("codigoDeProducto", valorCodigoDeProducto.trim());
			map.put("descripcionDeProducto", valorDescripcionDeProducto.trim());

			results.add(map);

			linea = bufferedReader.readLine();

		}

		bufferedReader.close();

		return results;

	}

}
