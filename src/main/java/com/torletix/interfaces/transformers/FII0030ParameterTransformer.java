/*
 * Rewrites each exported payment record in place for an outbound interface. Lookups through the
 * injected JdbcTemplate turn source codes into target codes, move the payment date forward by the
 * bank's clearing days and past listed holidays, and swap supplier data for a collector's. The
 * Mule entry point takes the record list from a MessageEnvelope, runs the list pass on it and
 * stores the same list back. The list pass first builds a map from invoice number to collector
 * CUIT and name out of a sorted copy, because the per-record loop later deletes the collector keys
 * that map reads.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import edu.emory.mathcs.backport.java.util.Collections;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Conversor de registros
 */
public class FII0030ParameterTransformer extends AbstractTransformer {
	
	/** Serial version UID */
	private static final long serialVersionUID = 2914596286734652009L;
	
	
	/** Logger */
	private final static Log logger = LogFactory.getLog(FII0030ParameterTransformer.class);
	
	/** Servicio de acceso a DB */
	private JdbcTemplate jdbcTemplate;

    /**
     * Constructor...
     */
	public FII0030ParameterTransformer() {
		super();
	}


	/**
	 * Transformador de registros.
     */
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		try {
			logger.info("Transformando los parametros");
			// A source that is not a MessageEnvelope throws here, and the catch below wraps that
			// failure like any other.
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			
			// The envelope is changed in place and returned as src itself.
			messageEnvelope.setData(doTransform(records));
			
			logger.info("Conversion de parametros realizada");
			return src;
		} catch (Exception e) {
			logger.error(e);
            throw new TransformerException(this, e);
		}
	}
	
	
	public List doTransform(List records) throws Exception {
		
        // Formats as day, month and four-digit year with no separators.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
		
        // Must run before the loop, because the loop removes codigo_cobrador and
        // razon_social_cobrador from each record.
        Map cobradores = findCobradores(records);
        
        // Holds the last distinct payment order seen, so later records of the same order can be
        // told apart from the first one.
        String lastOrdenDePago = "";

		Iterator it = records.iterator();
		while (it.hasNext()) {
			LinkedHashMap currentRecord = (LinkedHashMap) it.next();

			if ("2".equals(currentRecord.get("menu"))) {
				String facturaProveedor = (String)currentRecord.get("nro_factura");
				String tipoDocumentoPago = (String)currentRecord.get("tipo_documento2");
				
				// tipo_documento2 still holds the source code here. replaceParameter converts it
				// further down, so this Z1–Z4 check has to stay before that call.
				if (isComprobanteTipoZ(tipoDocumentoPago)) {
					String[] datosCobrador = (String[]) cobradores.get(facturaProveedor);
					if (datosCobrador!=null) {
						String codigoCobrador = (String)currentRecord.get("codigo_cobrador");
						currentRecord.put("codigo_proveedor", datosCobrador[0]);
						// codigo_proveedor is set whenever the invoice is in the map. The name is
						// swapped only when this record itself names a collector.
						if (codigoCobrador!=null && codigoCobrador.trim().length()>0)
                            currentRecord.put("razon_social", datosCobrador[1]);
					}
				}
			}
			
			
			logger.info("Reemplazando la fecha de cobro");
			Date fecha = (Date)currentRecord.get("fecha");
			
			if (fecha != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(fecha);
                
                // Read before replaceParameter converts banco. A null value becomes the string
                // "null" in the query.
                String banco = (String)currentRecord.get("banco");
                String sucursal = (String)currentRecord.get("sucursal"); 
                
                // The OR also matches a bank-wide row whose branch is empty. The descending order
                // puts a branch-specific row ahead of it, and only the first row is used. With no
                // row, clearing stays 0.
                List results = getJdbcTemplate().queryForList("select clearing from p_banco where codigoPDM =  ? AND (codigoSucPDM = ? OR codigoSucPDM ='') ORDER BY codigoSucPDM DESC", new Object[] {String.valueOf(banco), String.valueOf(sucursal)});
                long clearing = 0;
                
                if (!results.isEmpty()) {
                    Map map = (Map)results.iterator().next();
                    clearing = ((Long)map.get("clearing")).longValue();
                }
                
                // For example, a clearing of 2 moves the 10th to the 12th, and holidays are then
                // skipped from there. Calendar carries the change over month ends.
                calendar.add(Calendar.DAY_OF_MONTH, (int)clearing);

                fecha = findProximaFechaHabil(calendar.getTime());
                
                // From here fecha holds a String rather than a Date.
                currentRecord.put("fecha" , formatter.format(fecha));
            }

			// Each call swaps the value for its codigoEIS when a match exists and leaves it as is
			// otherwise. banco and banco_cbu both use p_banco.
			replaceParameter(currentRecord , "tipo_documento" , "p_tipo_documento");
			replaceParameter(currentRecord , "tipo_documento2" , "p_tipo_documento");
			replaceParameter(currentRecord , "estado" , "p_estado");
			replaceParameter(currentRecord , "banco" , "p_banco");
			replaceParameter(currentRecord , "lugar_pago" , "p_lugar_pago");
			replaceParameter(currentRecord , "moneda" , "p_moneda");
			replaceParameter(currentRecord , "banco_cbu" , "p_banco");

			// Runs after the collector name swap, so that name is capped at 30 characters too.
			truncate(currentRecord , "razon_social" , 30);
			
			if ("2".equals(currentRecord.get("menu"))) {
				String ordenPago = (String)currentRecord.get("nro_orden_pago");
				// Only the first record of a run of consecutive records with the same order keeps
				// the payment fields. The rest are blanked so amounts and dates are not repeated.
				// A different order in between starts a new run.
				if (ordenPago.equals(lastOrdenDePago)) {
					currentRecord.put("nro_orden_pago", "" );
					currentRecord.put("monto_pago", "" );
					currentRecord.put("banco", "" );
					currentRecord.put("monto_ret1", "" ); 
					currentRecord.put("monto_ret2", "" );
					currentRecord.put("monto_ret3", "");
					currentRecord.put("fecha", "" );
					currentRecord.put("lugar_pago", "");
					
				} else {
					lastOrdenDePago = ordenPago;
				}
			}
			
			// These keys have already been read by findCobradores and are dropped from the output.
			currentRecord.remove("codigo_cobrador");
			currentRecord.remove("razon_social_cobrador");
			currentRecord.remove("sucursal");
		}
		
		cobradores.clear();

		return records;
        
	}

	
	/**
	 * Determina si la factura proveedor asociada con un pago corresponde o no a un cobrador 
	 * de tal manera que deba pasarse como CUIT a la factura el codigo del proveedor
	 * 
	 * @param tipoDocumento Tipo de comprobante de la factura proveedor
	 * @return true si es una factura proveedor de cobrador. false en otro caso
	 */
	private boolean isComprobanteTipoZ(String tipoDocumento) {
		return "Z1".equals(tipoDocumento) ||
			   "Z2".equals(tipoDocumento) ||
			   "Z3".equals(tipoDocumento) ||
			   "Z4".equals(tipoDocumento);
	}
	
    /**
     * Encuentra datos de los cobradores referenciados por las facturas proveedores presentes en el
     * listado pasado como parametro. Los cobradores se devuelven en un mapa en el cual la clave es
     * el nro de la factura y el valor es un arreglo con el cuit del cobrador y su razon social. 
     * 
     * @param records Lista con valores de los registros exportados
     * @return Un mapa con los cuits de los cobradores.
     */
    public Map findCobradores(List records) throws Exception {
    	Map cobradores = new HashMap();
    	
		logger.info("Armo lista de cobradores para los pagos");
		
        // Sorting a copy leaves the caller's order unchanged. A list that is not an ArrayList
        // fails this cast.
        List orderedList = (List)((ArrayList)records).clone();
		// Records with both a collector code and a collector name come first. Because put
		// overwrites, the last qualifying record in sorted order wins for a repeated invoice.
		Collections.sort(orderedList, new CobradoresComparator());
		
		Iterator it = orderedList.iterator();
		while (it.hasNext()) {
			LinkedHashMap currentRecord = (LinkedHashMap)it.next();

			if ("2".equals(currentRecord.get("menu"))) {
				String codigoCobrador = (String)currentRecord.get("codigo_cobrador");
				String razonSocialProveedor = (String)currentRecord.get("razon_social");
				String razonSocialCobrador = (String)currentRecord.get("razon_social_cobrador");
				
				// Needs a non-blank collector code and a collector name that differs from the
				// supplier name.
				if (codigoCobrador!=null && codigoCobrador.trim().length()>0 && !razonSocialProveedor.equals(razonSocialCobrador)) {
					String cuitCobrador = findCuitCobrador(codigoCobrador);
					String facturaProveedor = (String)currentRecord.get("nro_factura");
					
					cobradores.put(facturaProveedor , new String[] {cuitCobrador, razonSocialCobrador});
				}
			}
		}    	
    	
		return cobradores;
    }

    
	/**
	 * Keeps the last length characters, so "0012345" with length 5 becomes "12345". Null or
	 * shorter values are left as they are.
	 */
	private void right(LinkedHashMap currentRecord, String key, int length) {
		String value = (String)currentRecord.get(key);
		if (value != null && value.length() >= length) {
			value = value.substring(value.length() - length , value.length());
			currentRecord.put(key, value);
		}
	}
	

	/**
	 * "ABCDEFG" with maxLength 4 becomes "ABCD". Null or shorter values are left as they are.
	 */
	private void truncate(LinkedHashMap currentRecord, String key, int maxLength) {
		String value = (String)currentRecord.get(key);
		if (value != null && value.length() > maxLength) {
			value = value.substring(0 , maxLength);
			currentRecord.put(key, value);
		}
	}


	/**
	 * Moves forward one day at a time, recursively, until no p_feriado row matches. Only days
	 * listed in that table are skipped. mes is Calendar.MONTH + 1, January being 1.
	 */
	private Date findProximaFechaHabil(Date fecha) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);

        List results = getJdbcTemplate().queryForList("select * from p_feriado where anio = " + calendar.get(Calendar.YEAR) + " and mes = " + (calendar.get(Calendar.MONTH) + 1) + " and dia = " + calendar.get(Calendar.DAY_OF_MONTH));
        if (results.isEmpty())
        	return fecha;
         
        // The addition rolls over month and year, so the next query checks the new month and year.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        
        // Runs one query for each consecutive holiday found.
        return findProximaFechaHabil(calendar.getTime());
        
	}


	private String findCuitCobrador(String codigo) {
        // Only suppliers with baja = 'N' match. With no match, the collector code itself is
        // returned in place of a CUIT.
        List results = getJdbcTemplate().queryForList("select CUIT from proveedores where codigo_proveedor = ? AND baja = 'N'", new Object[] {codigo});
        if (results.isEmpty())
        	return codigo;
         
        Map map = (Map)results.iterator().next();
        return (String)map.get("CUIT");
	}


	private void replaceParameter(LinkedHashMap currentRecord, String key, String tableName) {
		Object oldValue = currentRecord.get(key);

		logger.info("Convirtiendo " + key + ": " + oldValue);
		// Only the first row is used. A null value is looked up as "null".
		List results = getJdbcTemplate().queryForList("select codigoEIS from " + tableName + " where codigoPDM =  ?", new Object[] {String.valueOf(oldValue)});

		logger.info(results);
		if (results.size() > 0) {
			Map result = (Map)results.iterator().next();
			logger.info("Resultado: " + result.get("codigoEIS"));
			
			currentRecord.put(key, result.get("codigoEIS") );
		}

	}
	
	
	/**
	 * Comparador que ubica primero los registros que tienen un cobrador definido
	 */
	private class CobradoresComparator implements Comparator {
		/**
		 * Returns -1 when only o1 has both collector fields, 1 when only o2 does, and 0 when they
		 * match, so a sort puts collector records first.
		 */
		public int compare(Object o1, Object o2) {
			String codigoCobrador1 = (String)((LinkedHashMap)o1).get("codigo_cobrador");
			String razonSocialCobrador1 = (String)((LinkedHashMap)o1).get("razon_social_cobrador");
			String codigoCobrador2 = (String)((LinkedHashMap)o2).get("codigo_cobrador");
			String razonSocialCobrador2 = (String)((LinkedHashMap)o2).get("razon_social_cobrador");
			
			Boolean cobrador1 = ((codigoCobrador1!=null && codigoCobrador1.trim().length()>0) && (razonSocialCobrador1!=null && razonSocialCobrador1.trim().length()>0));
			Boolean cobrador2 = ((codigoCobrador2!=null && codigoCobrador2.trim().length()>0) && (razonSocialCobrador2!=null && razonSocialCobrador2.trim().length()>0));
			
			if (cobrador1.equals(cobrador2))
				return 0;
			
			if (cobrador1 && !cobrador2)
			    return -1;
			
			return 1;
		}
	}


	/**
	 * Must be set before any transform, since every lookup goes through this getter.
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}


	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
