package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.util.NumberSpeller;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;
import org.mule.util.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Conversor de registros correspondientes a las retenciones aplicadas sobre un comprobante
 */
public class FII0030RetencionesParameterTransformer extends AbstractTransformer {
	
	/** Formateador de fechas */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	/** Formateador de numeros */
	private NumberFormat numberFormat = new DecimalFormat("#,##0.00");
	
	/** Logger */
	private final static Log logger = LogFactory.getLog(FII0030RetencionesParameterTransformer.class);
	
	/** Servicio de acceso a DB */
	private JdbcTemplate jdbcTemplate;

    /**
     * Constructor...
     */
	public FII0030RetencionesParameterTransformer() {
		super();
	}


	/**
	 * Transformador de registros.
     */
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		try {
			logger.info("Transformando los parametros");
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			
			messageEnvelope.setData(doTransform(records));
			
			logger.info("Conversion de parametros realizada");
			return src;
		} catch (Exception e) {
			logger.error(e);
            throw new TransformerException(this, e);
		}
	}
	
	/**
	 * Folds consecutive records that share order number, row type and voucher into the group's
	 * first record, in slots 0 to 9. Folded records get a null order number and are removed at the
	 * end. Menu "3" records become CUIT rows. Finally op_ultima is updated, and a record holding
	 * its previous value is put first.
	 */
	public List doTransform(List records) throws Exception {

				
        // Stays "0" when no record outside menu "3" is present, and that value is then stored as
        // op_ultima.
        String lastOPNumber = "0";
		LinkedHashMap lastOP = null;
		int idx = 0;

		Iterator it = records.iterator();
		while (it.hasNext()) {
			LinkedHashMap currentRecord = (LinkedHashMap) it.next();
            
            // Los registros de menu 3 solo se ajustan; el resto arma los datos de cada OP
            if (!"3".equals(currentRecord.get("menu"))) {
                boolean isRetencion = "2".equals(currentRecord.get("menu"));

            	// Padded before the comparison below, so grouping compares padded voucher numbers.
            	leftPad(currentRecord, "nro_comprobante", 16);
				
				String nroOrdenPago = (String)currentRecord.get("nro_orden_pago");
                String tipoReg = (String)currentRecord.get("ROW_TYPE");
                String nroComprobante = (String)currentRecord.get("nro_comprobante");
                
    			// fecha_certificado must hold a Date. Any other type makes format throw.
    			currentRecord.put("fecha_certificado" , dateFormat.format(currentRecord.get("fecha_certificado")));
				String tipoFactura = "" ;
            	
            	// The check idx<9 limits a group to slots 0 to 9. An eleventh matching record
            	// starts a new group.
            	if (lastOP!=null && lastOP.get("nro_orden_pago").equals(nroOrdenPago) && 
            		lastOP.get("ROW_TYPE").equals(tipoReg) && 
            	    lastOP.get("nro_comprobante").equals(nroComprobante) && 
            		idx<9) {
                    idx++;

                    // Acumulo dato de la factura. El documento actual es
                    // adicional a uno previo de la misma OP
                    lastOP.put("det_" + idx, currentRecord.get("det_0"));
                    if (isRetencion)
                    	lastOP.put("tdoc_" + idx, tipoFactura);
                    
            		if (currentRecord.get("fdoc_0")!=null)
            			lastOP.put("fdoc_" + idx, dateFormat.format(currentRecord.get("fdoc_0")));

                    lastOP.put("ndoc_" + idx, currentRecord.get("ndoc_0"));
                    lastOP.put("ndocs_" + idx, currentRecord.get("ndocs_0"));
                    
                    if (!isRetencion)
                        formatNumber(currentRecord, "mdoc_0", 18);
                    else {
                    	// Retention amounts drop their decimals, e.g. 1234.56 becomes 1234. The
                    	// value must be a Double.
                    	currentRecord.put("mdoc_0", new Integer(((Double)currentRecord.get("mdoc_0")).intValue()));
                    }

            		lastOP.put("mdoc_" + idx, currentRecord.get("mdoc_0"));
            		
            		leftPad(lastOP, "ndocs_" + idx, isRetencion?12:10);

                    // Vuelve nulo el nro de la OP para que el registro se elimine de la lista
                    currentRecord.put("nro_orden_pago", null);
            	} else {
            		// Starts a new group with this record as its head and restarts the slot index.
            		lastOP = currentRecord;
            		lastOPNumber = (String)lastOP.get("nro_orden_pago");
            		idx = 0;
            		
                    if (isRetencion)
                    	lastOP.put("tdoc_" + idx, tipoFactura);
                    
            		if (currentRecord.get("fdoc_0")!=null)
            			lastOP.put("fdoc_" + idx, dateFormat.format(currentRecord.get("fdoc_0")));

                    // Formatea el valor
                    if (!isRetencion)
                        formatNumber(currentRecord, "mdoc_0", 18);
                    else {
                    	currentRecord.put("mdoc_0", new Integer(((Double)currentRecord.get("mdoc_0")).intValue()));
                    }

            		// Completa con espacios a izquierda
            		leftPad(currentRecord, "ndocs_" + idx, isRetencion?12:10);

                    // Arma el texto de detalle del certificado
    				if (isRetencion) {
    					StringBuffer montoDetalle = new StringBuffer("Este certificado es para el pago interno numero "); 
    					montoDetalle.append(nroOrdenPago);
    					
                        String fecha = (String)currentRecord.get("fecha_certificado");
    					montoDetalle.append(", pagado el ").append(fecha); 
    					// Characters 3 to 5 of dd.MM.yyyy are the month, e.g. "07.03." gives "03".
    					montoDetalle.append(", y se incluira en la declaracion mensual ").append(fecha.substring(3,5)); 
    					montoDetalle.append(" de ").append(currentRecord.get("mdoc_0")); 
    					  
    					currentRecord.put("monto_detalle", montoDetalle.toString());
    				}

                    // Inicializa datos del pagador
                    replaceParametro(currentRecord , "pag_razonsocial");
    				replaceParametro(currentRecord , "pag_direccion");
    				replaceParametro(currentRecord , "pag_localidad");
    				replaceParametro(currentRecord , "pag_codpostal");
    				replaceParametro(currentRecord , "pag_cuit");
    				replaceParametro(currentRecord , "pag_iibb");

    				// Padded after the replacement, so the value from p_varios is the one padded.
    				leftPad(currentRecord , "pag_iibb" , 12);
            	}

                // Records that are not retentions lose all retention-only fields.
                if (!isRetencion) {
					for (int i=0; i<=9; i++)
						currentRecord.remove("tdoc_" + i);
					
                    currentRecord.remove("monto_base_1");
					currentRecord.remove("monto_retencion_1");
					
                    currentRecord.remove("monto_base_2");
					currentRecord.remove("monto_retencion_2");
					
                    currentRecord.remove("monto_base");

					currentRecord.remove("resp_aclaracion");
					currentRecord.remove("resp_cargo");
					currentRecord.remove("resp_nombre");
                } else {
                	replaceParametro(currentRecord, "resp_aclaracion");
                	replaceParametro(currentRecord, "resp_cargo");

                    // Detecta si es una retencion del tipo IVA RN o RI y completa los montos
                    // en la seccion que corresponda
                    Object retencion = currentRecord.get("det_0");
                    // det_0 must be non-null, because both checks call toString on it.
                    boolean isIvaRN = isRetencionIVA_RN(retencion);
                    boolean isIvaRI = isRetencionIVA_RI(retencion);

                    if (isIvaRN || isIvaRI) {
                        currentRecord.put("monto_base", currentRecord.get("monto_base"));
                        currentRecord.put("monto_total", currentRecord.get("monto_total"));
                        
            		    currentRecord.put("monto_base_1", null);
                        
            		    currentRecord.put("monto_retencion_1", null);
                        
            		    currentRecord.put("monto_base_2", null);
                        
            		    currentRecord.put("monto_retencion_2", null);
                    } else
                    	if (isRetencionGanancia(tipoReg)) {
                            currentRecord.put("monto_base_1", null);
                            
                            currentRecord.put("monto_retencion_1", null);
                            
                            currentRecord.remove("monto_base_2");
                            
                            currentRecord.remove("monto_retencion_2");
                        } else
                    		if (isRetencionIVA(tipoReg)) {
                                currentRecord.put("monto_base_1", null);
                                
                                currentRecord.put("monto_retencion_1", null);
                                
                                currentRecord.put("monto_base_2", null);
                                
                                currentRecord.put("monto_retencion_2", null);
                            } else {
                                currentRecord.remove("monto_base_1");
        						currentRecord.remove("monto_retencion_1");
        						currentRecord.remove("monto_base_2");
        						currentRecord.remove("monto_retencion_2");
                            }
                           
                    formatNumber(currentRecord, "monto_base", 18);
				}

               
           		// Incluye en letras el monto total
            	currentRecord.put("monto_texto_1", spellNumber(currentRecord.get("monto_total").toString()));
				// Text lines are filled with '*' to 91 and 89 characters. Longer text is kept as
				// it is.
				rightPad(currentRecord, "monto_texto_1" , 91 , '*');
				rightPad(currentRecord, "monto_texto_2" , 89 , '*');

                // Formatea el monto total con dos decimales y lo completa con espacios a izquierda
				formatNumber(currentRecord, "monto_total", 18);

				// Elimina el campo de menu del registro
				currentRecord.remove("menu");
            } else {
            	// Sin comprobante el registro se descarta al final
            	if (currentRecord.get("nro_comprobante") == null)
            		currentRecord.put("nro_orden_pago", null);
            	else {
            		// CUIT rows pad the voucher to 13 characters, where other rows use 16.
            		leftPad(currentRecord, "nro_comprobante", 13);
            		currentRecord.put("ROW_TYPE", "CUIT");
            	}
            	currentRecord.remove("menu");
            }
		}

		// Elimina los registros que quedaron sin nro de OP
		for (int i = records.size() - 1; i >= 0; i--) {
			LinkedHashMap currentRecord = (LinkedHashMap) records.get(i);
			if (currentRecord.get("nro_orden_pago") == null)
				records.remove(i);
		}
        
		// Must run after the loop so lastOPNumber holds the last group's order number. The first
		// record gets the earlier op_ultima, or null if that row is absent.
		String oldLastOPNumber = replaceLastOP(lastOPNumber);

		LinkedHashMap first = new LinkedHashMap();
		first.put("nro_orden_pago", oldLastOPNumber);
		records.add(0, first);

		return records;
        
	}

	
	/**
	 * Determina si el tipo de retencion pasado como parametro corresponde o no a una retencion de Ganancia.
	 * 
	 * @param retencion Tipo de la retenci&oacute; que identifica si la retencion es o no de Ganancia.
	 * @return true si es una retencion de Ganancia. false en caso contrario.
	 */
	private boolean isRetencionGanancia(Object retencion) {
		return "GA".equals(retencion);
	}
	
	/**
	 * Determina si el tipo de retencion pasado como parametro corresponde o no a una retencion de IVA.
	 * 
	 * @param retencion Tipo de la retenci&oacute; que identifica si la retencion es o no de IVA.
	 * @return true si es una retencion de IVA. false en caso contrario.
	 */
	private boolean isRetencionIVA(Object retencion) {
		return "IV".equals(retencion);
	}
	
	/**
	 * Determina si el codigo de retencion pasado como parametro es una retencion del tipo IVA RN
	 * 
	 * @param retencion Codigo de la retencion
	 * @return true si es un monto de retencion del tipo IVA RN. false en caso contrario.
	 */
	private boolean isRetencionIVA_RN(Object retencion) {
		// Any code starting with "680" counts as IVA RN.
		return retencion.toString().startsWith("680");
	}
	
	/**
	 * Determina si el codigo de retencion pasado como parametro es una retencion del tipo IVA RI
	 * 
	 * @param retencion Codigo de la retencion
	 * @return true si es un monto de retencion del tipo IVA RI. false en caso contrario.
	 */
	private boolean isRetencionIVA_RI(Object retencion) {
		return retencion.toString().startsWith("682");
	}
	
	/**
	 * Aplica formato al valor almacenado en la clave pasado como parametro
	 * 
	 * @param currentRecord Registro actual
	 * @param key Clave a formatear
	 * @param size Longitud con el cual completar
	 */
	private void formatNumber(LinkedHashMap currentRecord, String key, int size) {
		// The value must be a Number. Example: 1234.5 gives "1,234.50", then spaces on the left
		// bring it to size. Separators follow the default locale.
		Number value = (Number)currentRecord.get(key);
		currentRecord.put(key, numberFormat.format(value));
		
        leftPad(currentRecord, key, size);
	}

	
	/**
	 * Completa el valor de la clave pasada como parametro con espacios a izquierda hasta alcanzar un tamaño limite  
	 * 
	 * @param currentRecord Registro actual
	 * @param key Clave a formatear
	 * @param size Longitud mínima del campo. Si es mayor no se realiza ningun resize.
	 */
	private void leftPad(LinkedHashMap currentRecord, String key, int size) {
		// Pads with spaces on the left, e.g. "123" with size 6 gives "   123". Null and longer
		// values stay as they are.
		String value = (String)currentRecord.get(key);
		if (value != null && value.length() < size) {
			value = StringUtils.leftPad(value , size);
			currentRecord.put(key, value);
		}
	}


	/**
	 * Completa el valor de la clave pasada como parametro con caracteres a derecha hasta alcanzar un tamaño limite
	 * 
	 * @param currentRecord Registro actual
	 * @param key Clave a formatear
	 * @param size Longitud mínima del campo. Si es mayor no se realiza ningun resize.
	 * @param chr Caracter con el cual llenar el espacio.
	 */
	private void rightPad(LinkedHashMap currentRecord, String key, int size, char chr) {
		String value = (String)currentRecord.get(key);
		if (value != null && value.length() < size) {
			value = StringUtils.rightPad(value , size , chr);
			currentRecord.put(key, value);
		}
	}


	private void truncate(LinkedHashMap currentRecord, String key, int maxLength) {
		String value = (String)currentRecord.get(key);
		if (value != null && value.length() > maxLength) {
			value = value.substring(0 , maxLength);
			currentRecord.put(key, value);
		}
	}


	private String findTipoFactura(String codigo) {

		List results = getJdbcTemplate().queryForList("select codigoEIS FROM p_tipo_documento where codigoPDM =  ?", new Object[] {String.valueOf(codigo)});

		if (results.isEmpty())
			return "";
		
		Map map = (Map)results.iterator().next();
		return (String)map.get("codigoEIS");
	}
	
	
	private void replaceParametro(LinkedHashMap currentRecord, String key) {
		List results = getJdbcTemplate().queryForList("select valor from p_varios where parametro =  '" + key + "'");

		if (results.size() > 0) {
			Map result = (Map)results.iterator().next();
			currentRecord.put(key, result.get("valor") );
		}
	}

	
	/**
	 * Example: "12.5" gives the spelled 12 plus "con 50/100 ctvs.", and "12" gives "con 00/100".
	 * Decimals of two or more digits are appended as they are. Null or empty input gives "".
	 */
	private String spellNumber(String number) {
		if (number != null && number.length() > 0) {
			String[] parts = number.split("\\.");
		    StringBuffer numero = new StringBuffer(NumberSpeller.getInstance().leer(parts[0]));
		    numero.append("con ");
		    if (parts.length > 1) {
		       	numero.append(parts[1]);
		       	if (parts[1].length() == 1)
		       		numero.append("0");
		    } else
		    	numero.append("00");
	       	numero.append("/100 ctvs.");
		       
	       	return StringUtils.capitalize(numero.toString());
	    }

	    return "";
	}


	/**
	 * Returns the stored value from before the update, or null when there is no op_ultima row. In
	 * that case the update changes no row.
	 */
	private String replaceLastOP(String newLastOPNumber) {

		String oldLastOp = null;
		List results = getJdbcTemplate().queryForList("select valor from p_varios where parametro =  'op_ultima'");

		if (results.size() > 0) {
			Map result = (Map)results.iterator().next();
			oldLastOp = (String)result.get("valor");
		}
		
		getJdbcTemplate().update("UPDATE p_varios SET valor = ? WHERE parametro =  'op_ultima'", new Object[] {String.valueOf(newLastOPNumber)});

		return oldLastOp;
	}


	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}


	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
}
