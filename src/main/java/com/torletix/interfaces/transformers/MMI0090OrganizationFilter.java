package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;
import org.springframework.util.StringUtils;

public class MMI0090OrganizationFilter extends AbstractTransformer {
	
	
	/**
	 * Filters the envelope data in place and returns the same envelope.
	 */
	protected Object doTransform(Object src, String encoding)
			throws TransformerException {
		try {
			logger.debug("Filtrando registros de MMI0090");
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			messageEnvelope.setData(doTransform(records));
			return src;
		} catch (Exception e) {
			throw new TransformerException(this, e);
		}
	}
	
	/**
	 * Debe recibir una lista de registros de proveedores de RFC MM_I00900,
	 * que estén agrupados por Código de Proveedor. La
	 * lista puede contener proveedores duplicados entonces el objetivo del
	 * metodo es dejar un solo proveedor, y todos sus datos, de todos los
	 * organizations que contiene para el indice LIFNR (numero de proveedor).
	 * 
	 * Ej. PRoveedor 01, {col1,col2,col3,EKORG (OrgCompras),col5}
	 * Proveedor 02, {col1,col2,col3,EKORG,col5}
	 * Proveedor 01. {col1,col2,col3,EKORG,col5}
	 * Proveedor 01, {col1,col2,col3,EKORG,col5}
	 * 
	 * Hay que sacar del List todas las filas que corresponden al Proveedor 01 menos una única fila que tenga EKORG terminado en '20')
	 * 
	 * @param records
	 * @return
	 */
	public List doTransform(List records)
			throws Exception {
		
		int i=0;
		int numberRowsRemoved=0;
		Map currentRow;
		List currentProveedorRowsList;
		String previousProveedor=null;
		String currentProveedor=null;
		boolean isSameProveedor=true;
		
		while (i<records.size())
		{
			
			isSameProveedor = true;
			previousProveedor = null;
			currentProveedor = null;
			currentProveedorRowsList = new ArrayList();
			
			while (i<records.size() && isSameProveedor)
			{
				currentRow = (Map) records.get(i);
				currentProveedor = (String) currentRow.get("LIFNR");
				
				// A group ends at the first row whose LIFNR differs from the previous one, so
				// duplicates are merged only when rows of the same provider are adjacent.
				if (previousProveedor == null || previousProveedor.equals(currentProveedor)) 
				{
					currentProveedorRowsList.add(currentRow);
					previousProveedor = currentProveedor;
					i++;
				}
				else
				{
					isSameProveedor = false;
				}
				
			}
			
			numberRowsRemoved = removeDuplicatedProveedorRows(currentProveedorRowsList, records);
			// The rows removed from this group all sat before index i, so i moves back by that
			// count to point again at the first row of the next group.
			i=i-numberRowsRemoved;
			
		}
		return records;
	}
	
	/**
	 * Keeps the first row whose EKORG ends in "20" and removes every other row of the group. If
	 * none matches, the last row is kept. Returns how many rows were removed from records.
	 */
	private final int removeDuplicatedProveedorRows(List currentProveedorRowsList, List records) {
		Map currentRow;
		Iterator it = currentProveedorRowsList.iterator();
		boolean isTransportista=false;
		int numberOfRowsRemoved=0;
		
		while (it.hasNext()) {
			
			currentRow = (Map) it.next();
			if (isTransportista)
			{
				// List.remove(Object) removes the first row equal by Map.equals, which could be an
				// identical row from another group.
				records.remove(currentRow);
				numberOfRowsRemoved++;
			}
			else
			{
				// The last row is never removed while no match has been found, so each group keeps
				// at least one row.
				if (it.hasNext())
				{
					if (isTransportista(currentRow))
						isTransportista=true;
					else
					{
						records.remove(currentRow);
						numberOfRowsRemoved++;
					}
				}
			}
		}
		return numberOfRowsRemoved;
	}
	
	private final boolean isTransportista(Map row)
	{
		String EKORG = (String) row.get("EKORG");
		if (EKORG!=null && StringUtils.endsWithIgnoreCase(EKORG, "20"))
			return true;
		else
			return false;
	}
}
