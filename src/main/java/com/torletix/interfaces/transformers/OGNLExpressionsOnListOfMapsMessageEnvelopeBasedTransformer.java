/*
 * Supplies the OGNL versions of the compile and execute hooks for the expression-on-rows base
 * class. It also offers two static helpers that expressions can call through OGNL's @class@method
 * syntax. convertDoubleToString scales a number by 1000 into a zero-padded integer string, and
 * concatIfNotNull joins non-null strings and right-pads the result with spaces. Parse or
 * evaluation errors become the unchecked RallyTransformerException. The mainOld methods and main
 * are manual demos that feed sample rows and expressions to the inherited doTransform.
 */
package com.torletix.interfaces.transformers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.umo.transformer.TransformerException;

public class OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer extends
		AbstractExpressionsOnListOfMapsMessageEnvelopeBasedTransformer {
	private static final long serialVersionUID = -1779779962672371123L;
	private static final Log logger = LogFactory
			.getLog(OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer.class);
	/**
	 * Scale factor of 1000 that moves three decimal places into the integer part before
	 * convertDoubleToString rounds.
	 */
	private static final java.math.BigDecimal MULTIPLICAND = new java.math.BigDecimal(
			1000);

	@Override
	protected Object compileExpression(String expressionAsString) {
		// Only the OGNL message is logged; the thrown exception carries a fixed text, so the log
		// is where the parse detail appears.
		try {
			return Ognl.parseExpression(expressionAsString);
		} catch (OgnlException e) {
			logger.error(e.getMessage());
			throw new RallyTransformerException("Expresion OGNL invalida");
		}
	}

	@Override
	protected void executeExpression(Object compiledExpression, Map currentRowMap) {
		try {
			// The map is the OGNL root, so property names resolve against its keys; the value is
			// discarded and only side effects on the map count.
			Ognl.getValue(compiledExpression, currentRowMap);
		} catch (OgnlException e) {
			logger.error(e.getMessage());
			throw new RallyTransformerException("Expresion OGNL invalida");
		}
	}

	public static void mainOld(String[] args) {
		try {
			HashMap myMap = new HashMap();
			myMap.put("col1", "val1");
			myMap.put("col2", "val2");
			myMap.put("col3", "val3");
			myMap.put("col4", "13-04-2007");
			myMap.put("col5", "1.24567");
			myMap.put("col6", "379");

			HashMap myArgs = new HashMap();
			myArgs.put("myMap", myMap);

			// Wrapping myMap under the key myMap lets the expression reach it as a property of the
			// root.
			String expressionAsString = "(myMap.remove('col1'))+(myMap.remove('col3'))+(myMap.col7='val7')";
			Object expressionCompiled = Ognl
					.parseExpression(expressionAsString);
			Object result = Ognl.getValue(expressionCompiled, myArgs);

			System.out.println("RESULTADO: " + result.toString());
		} catch (OgnlException e) {
			e.printStackTrace();
		}
	}

	public static void mainOld2(String[] args) {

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
			row2.put("col5", "1.24567    ");
			row2.put("col6", "379");

			ArrayList rows = new ArrayList();
			rows.add(row1);
			rows.add(row2);

			ArrayList expressions = new ArrayList();
			expressions.add("row.remove('col1')");
			expressions.add("row.col3='val7'");
			expressions.add("row.col6=null");
			// Calls a static method through OGNL's @class@method syntax, here stripping the
			// trailing spaces in row2's col5.
			expressions
					.add("row.col5=@org.springframework.util.StringUtils@trimTrailingWhitespace(row.col5)");

			OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer t = new OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer();
			t.setExpressions(expressions);
			t.doTransform(rows);

			System.out.println("OK");
		} catch (TransformerException e) {

			e.printStackTrace();
		}
	}

	public static void mainOld3(String[] args) {

		try {
			HashMap row1 = new HashMap();
			row1.put("col1", "val1");
			row1.put("col2", new Double("10.67"));

			HashMap row2 = new HashMap();
			row2.put("col1", "val1");
			row2.put("col2", new Double("10.6789768"));

			ArrayList rows = new ArrayList();
			rows.add(row1);
			rows.add(row2);

			ArrayList expressions = new ArrayList();
			// Worked values: 10.67 becomes 10670, and 10.6789768 becomes 10678.9768, rounded half
			// up to 10679; each is left-padded with zeros to 16 characters.
			expressions
					.add("row.col2=@com.torletix.interfaces.transformers.OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer@convertDoubleToString(row.col2, 16)");

			OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer t = new OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer();
			t.setExpressions(expressions);
			t.doTransform(rows);

			System.out.println("OK");
		} catch (TransformerException e) {

			e.printStackTrace();
		}
	}
	
	public static void mainOld4(String[] args) {

		try {
			HashMap row1 = new HashMap();
			row1.put("col1", "val1");
			row1.put("col2", "val2");
			row1.put("col3", "val3");
			row1.put("col4", null);
			row1.put("col5", "val5");
			row1.put("col6", new Double(16.50));

			HashMap row2 = new HashMap();
			row2.put("col1", "val1");
			row2.put("col2", "val2");
			row2.put("col3", "val3");
			row2.put("col4", null);
			row2.put("col5", "val5");
			row2.put("col6", new Double(16.50));

			ArrayList rows = new ArrayList();
			rows.add(row1);
			rows.add(row2);

			ArrayList expressions = new ArrayList();
			// The concatenation is listed before the removes that delete its source columns col1
			// to col3.
			expressions
					.add("row.PATENTES=@com.torletix.interfaces.transformers.OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer@concatIfNotNull(new String[] {row.col1, row.col2, row.col3}, 35)");
			expressions
					.add("row.remove('col1')");
			expressions
					.add("row.remove('col2')");
			expressions
					.add("row.remove('col3')");
			expressions
				.add("row.col6=@com.torletix.interfaces.transformers.OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer@convertDoubleToString(row.col6, 16)");

			OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer t = new OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer();
			t.setExpressions(expressions);
			t.doTransform(rows);

			System.out.println("OK");
		} catch (TransformerException e) {

			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {

		try {
			HashMap row1 = new HashMap();
			row1.put("col1", 0);
			row1.put("col2", 0);
			row1.put("col3", "val3");
			row1.put("col4", null);
			row1.put("col5", "val5");
			row1.put("col6", new Double(16.50));

			HashMap row2 = new HashMap();
			row2.put("col1", 1);
			row2.put("col2", 0);
			row2.put("col3", "val3");
			row2.put("col4", null);
			row2.put("col5", "val5");
			row2.put("col6", new Double(16.50));

			ArrayList rows = new ArrayList();
			rows.add(row1);
			rows.add(row2);

			ArrayList expressions = new ArrayList();
			// The ternary clears a row only when col1 and col2 both equal 0: row1 (0, 0) is
			// emptied, while row2 (1, 0) is left alone because the null branch does nothing.
			expressions
					.add("(row.col1==0 && row.col2==0) ? row.clear() : null");

			OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer t = new OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer();
			t.setExpressions(expressions);
			t.doTransform(rows);

			System.out.println("OK");
		} catch (TransformerException e) {

			e.printStackTrace();
		}
	}
	
	public static String convertDoubleToString(Double in, int upTo) {
		// Built from in.toString(), so the decimal text of the Double is scaled rather than its
		// binary value; a null argument throws NullPointerException.
		java.math.BigDecimal bd = new java.math.BigDecimal(in.toString());

		// Example: 32.3 times 1000 is 32300.0, scale 0 with HALF_UP gives 32300, and padding to 16
		// gives 0000000000032300; 0.0005 rounds up to 1. leftPad never truncates, so a longer
		// number keeps all its digits.
		String s1 = bd.multiply(MULTIPLICAND).setScale(0,
				RoundingMode.HALF_UP).toString();
		return org.apache.commons.lang.StringUtils
				.leftPad(s1, upTo, '0');
	}
	
	/**
	 * Concatena todos los elementos del array de Strings, siendo separados por el caracter pasado
	 * como argumento. Si un elemento es null, entonces se lo ignora.
	 * Si la cadena resultante es de menor cantidad de caracteres que el valor upTo, 
	 * entonces se lo rellena (MUST : a la derecha) con espacios en blanco.
	 * 
	 * @param params
	 * @param upTo
	 * @param separator
	 * @return
	 */
	public static String concatIfNotNull(String[] params, int upTo, String separator) {
		String result = "";
		for (int i=0; i<params.length; i++)
			{
				String current = params[i];
				// Null elements are skipped entirely, contributing neither text nor separator.
				if (current!=null)
				{
					
					result = result.concat(current);
					// The separator follows each non-null element except the one at the last
					// index, so a null last element leaves a trailing separator: {A, B, null} with
					// "-" gives A-B-.
					if (i!=(params.length-1) && separator!=null)
						result=result.concat(separator);
				}
			}

		// Padding only lengthens: {AB, null, CD} with "/" gives AB/CD, padded to six as "AB/CD ",
		// while results longer than upTo are kept whole.
		if (result.length()<upTo)
		{
			result = StringUtils
				.rightPad(result, upTo, " ");
		}
		return result;
	}

}
