/*
 * Supplies the MVEL versions of the compile and execute hooks used by the expression-on-rows base
 * class, plus two manual demo entry points. An expression string is compiled into an MVEL object
 * and later executed against a map, whose keys serve as the variable names the expression can read
 * and write.
 */
package com.torletix.interfaces.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mule.umo.transformer.TransformerException;
import org.mvel.MVEL;

public class MVELExpressionsOnListOfMapsMessageEnvelopeBasedTransformer extends
		AbstractExpressionsOnListOfMapsMessageEnvelopeBasedTransformer {
	private static final long serialVersionUID = 2885676515644802103L;

	@Override
	protected Object compileExpression(String expressionAsString) {
		return MVEL.compileExpression(expressionAsString);
	}

	@Override
	protected void executeExpression(Object compiledExpression, Map currentRowMap) {
		// The result is discarded; expressions matter only for their side effects on the map, such
		// as removing or assigning keys.
		MVEL.executeExpression(compiledExpression, currentRowMap);
	}

	public static void mainOld(String[] args) {
		HashMap myMap = new HashMap();
		myMap.put("col1", "val1");
		myMap.put("col2", "val2");
		myMap.put("col3", "val3");
		myMap.put("col4", "13-04-2007");
		myMap.put("col5", "1.24567");
		myMap.put("col6", "379");

		HashMap myArgs = new HashMap();
		// Wrapping myMap under the key myMap is what lets the expression refer to it by that name.
		myArgs.put("myMap", myMap);

		String expressionAsString = "(myMap.remove('col1'))+(myMap.remove('col3'))+(myMap.col7 = 'val7')";
		Object expressionCompiled = MVEL.compileExpression(expressionAsString);
		Object result = MVEL.executeExpression(expressionCompiled, myArgs);

		System.out.println("RESULTADO: " + result.toString());

	}

	public static void main(String[] args){

		try {
		HashMap row1 = new HashMap();
		row1.put("col1", "val1");
		row1.put("col2", "val2");
		row1.put("col3", "val3");
		row1.put("col4", "13-04-2007");
		row1.put("col5", "1.24567");
		row1.put("col6", "379");

		HashMap row2 = new HashMap();
		row2.put("col1", "val1");
		row2.put("col2", "val2");
		row2.put("col3", "val3");
		row2.put("col4", "13-04-2007");
		row2.put("col5", "1.24567");
		row2.put("col6", "379");
		
		ArrayList rows = new ArrayList();
		rows.add(row1);
		rows.add(row2);
		
			// Expressions that remove col1, set col3 to val7 and set col6 to null, reaching the
			// row through the name row.
			ArrayList expressions = new ArrayList();
			expressions.add("row.remove('col1')");
			expressions.add("row.col3='val7'");
			expressions.add("row.col6=null");
		MVELExpressionsOnListOfMapsMessageEnvelopeBasedTransformer t = new MVELExpressionsOnListOfMapsMessageEnvelopeBasedTransformer();
			t.setExpressions(expressions);
			t.doTransform(rows);
			
			System.out.println("OK");
		} catch (TransformerException e) {
			
			e.printStackTrace();
		}
	}
}
