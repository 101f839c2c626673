package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;

/**
 * 
 * Transformer que opera sobre un List de Maps utilizando la informacion
 * contenida en un objeto MessageEnvelope, que incluye de donde
 * obtener la informacion que sera procesada por el transformer.
 *
 */
public abstract class AbstractExpressionsOnListOfMapsMessageEnvelopeBasedTransformer extends AbstractTransformer {

	private static final long serialVersionUID = -6154546602592733274L;
	private List expressions;

	protected final Object doTransform(Object src, String encoding) throws TransformerException {
		MessageEnvelope messageEnvelope = (MessageEnvelope)src;
		List listOfMaps = (List)messageEnvelope.getData(); 
		messageEnvelope.setData(this.doTransform(listOfMaps));
		return src;		
	}
	
	/**
	 * Combina todas las expresiones en una sola, la ejecuta sobre cada
	 * fila y elimina de la lista las filas que quedan nulas o vacias.
	 */
	protected final List doTransform(List listOfMaps) throws TransformerException {
		try {
			String expressionAsString = "";
			Iterator it = expressions.iterator();
			// Throws NoSuchElementException if the list is empty; all expressions are joined with
			// "+", e.g. a and b give "(a)+(b)".
			String currentExpression = (String)it.next();
			expressionAsString = "("+currentExpression+")";
			while (it.hasNext()) {
				currentExpression = (String)it.next();
				expressionAsString = expressionAsString+"+"+"("+currentExpression+")";  
			}
			it = listOfMaps.iterator();
			while (it.hasNext()) {
				Map currentRowMap = (Map)it.next();
				HashMap currentRowMapAsArgs = new HashMap();
				// Expressions see the current row only through the variable named row.
				currentRowMapAsArgs.put("row",currentRowMap);//Variable fija para acceder a la row
				// Compiled again for every row, although the expression text does not change
				// between rows.
				Object expressionCompiled = this.compileExpression(expressionAsString);
				this.executeExpression(expressionCompiled,currentRowMapAsArgs);
				// A row the expression cleared or turned to null is removed from the list, so it
				// never reaches the next transformer.
				if (currentRowMap == null || currentRowMap.size() == 0)
					it.remove();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an empty expression list, comes out as a
			// TransformerException.
			throw new TransformerException(this,e);
		}
		return listOfMaps;		
	}
	
	protected abstract Object compileExpression (String expressionAsString);
	
	protected abstract void executeExpression (Object compiledExpression, Map arguments);

	public List getExpressions() {
		return expressions;
	}

	public void setExpressions(List expressions) {
		this.expressions = expressions;
	}
	
}
