/*
 * Writes a list of record maps as fixed-width lines in which each record can follow its own
 * layout. The value of the record key named by discriminatorField picks which width list applies
 * to that record. Values are then padded in the map's iteration order to the width at the same
 * position. The encoded bytes replace the envelope's data.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.mule.umo.transformer.TransformerException;

public class ListOfMapsToVariableRowFixedWidthBasedTextFileTransformer extends
		AbstractFixedWidthBasedTextFileTransformer
{
	/**
	 * Name of the record key whose value selects the row layout.
	 */
	private String discriminatorField;

	public void setDiscriminatorField(String discriminatorField)
	{
		this.discriminatorField = discriminatorField;
	}

	public String getDiscriminatorField()
	{
		return discriminatorField;
	}

	protected Object doTransform(Object src, String encoding) throws TransformerException
	{
		try
		{
			MessageEnvelope messageEnvelope = (MessageEnvelope) src;
			List records = (List) messageEnvelope.getData();
			messageEnvelope.setData(doTransform(records, messageEnvelope
					.getInterfaceDescriptorName(), encoding));
			return src;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new TransformerException(this, e);
		}
	}

	protected final byte[] doTransform(List records, String interfaceName, String encoding)
			throws Exception
	{
		List interfaceColumnWidths = null;
		Iterator it = records.iterator();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(baos, encoding);
		BufferedWriter bw = new BufferedWriter(osw);

		while (it.hasNext())
		{
			HashMap currentRecord = (HashMap) it.next();
			// The value stored under this key must be a String or null, or the cast throws
			// ClassCastException.
			String discriminatorField = (String) currentRecord
					.get(getDiscriminatorField());

			// Los anchos dependen del tipo de registro indicado por el campo discriminador
			if (discriminatorField == null)
			{
				// A record with no discriminator value uses the widths stored under the plain
				// interface name.
				interfaceColumnWidths = transformMapEntryToList(interfaceName,
						getColumnWidths());
			}
			else
			{
				// Otherwise the key is the interface name plus "_" plus the value, so interface X
				// with row type D reads its widths from X_D; the lookup is repeated for every
				// record.
				interfaceColumnWidths = transformMapEntryToList(interfaceName
						+ "_" + discriminatorField, getColumnWidths());
			}
			// Logs the record's field count beside its layout's width count, which helps spot a
			// record whose values outnumber its widths.
			logger.debug("ROW_TYPE: " + discriminatorField
					+ "  CANT_CAMPOS_REALES: " + currentRecord.size()
					+ "    CANT_CAMPOS_ESPERADOS:"
					+ interfaceColumnWidths.size());
			Iterator wit = interfaceColumnWidths.iterator();

			Iterator it2 = currentRecord.values().iterator();

			while (it2.hasNext())
			{
				Object currentValue = it2.next();
				// wit advances with each value, so a record with more values than its layout has
				// widths throws NoSuchElementException.
				int columnWidth = Integer.parseInt((String) wit.next());
				String valueAsStringToPad = "";
				if (currentValue != null)
				{
					valueAsStringToPad = currentValue.toString();
				}
				// A null value becomes a blank field of full width, and a value longer than its
				// width is written whole.
				bw.write(StringUtils.rightPad(valueAsStringToPad,
						columnWidth));
			}
			bw.newLine();
		}

		bw.flush();
		bw.close();
		return baos.toByteArray();
	}

}
