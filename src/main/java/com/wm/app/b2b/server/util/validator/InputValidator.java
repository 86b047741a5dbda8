package com.wm.app.b2b.server.util.validator;

import com.zallador.g11n.util.RangedNormalizer;

import java.io.UnsupportedEncodingException;

/**
 * Util class providing permanent utility RangedNormalizer and validation methods.
 * 
 *
 */
public class InputValidator
{
	/**
	 * One normalizer configured in the constructor serves every check; all inputs pass through it
	 * before parsing or comparison.
	 */
	private RangedNormalizer rn;
	
	// -- singleton 
	private static InputValidator _inputValidator;
	
	/**
	 * Lazy singleton without synchronization; concurrent first calls may build more than one
	 * instance, each configured identically.
	 */
	public static InputValidator getInstance()
	{
		if (_inputValidator == null)
		{
			_inputValidator = new InputValidator();
		}

		return _inputValidator;
	}
	
	public InputValidator()
	{
		rn = new RangedNormalizer();
		
		// normalizer mode 1, with digit folding and the compatibility classes below
		rn.setMode(1);
		// Digit folding lets the integer helpers accept digits that normalize to ASCII digits
		// before Integer.parseInt.
		rn.setFoldDigits(true);
		
		// These compatibility classes decide which variant forms the normalizer folds; dropping
		// one changes what validation accepts.
		rn.addCompatClassByName("compat");
		rn.addCompatClassByName("final");
		rn.addCompatClassByName("font");
		rn.addCompatClassByName("initial");
		rn.addCompatClassByName("isolated");
		rn.addCompatClassByName("medial");
		rn.addCompatClassByName("narrow");
		rn.addCompatClassByName("noBreak");
		rn.addCompatClassByName("small");
		rn.addCompatClassByName("vertical");
		rn.addCompatClassByName("wide");
	}
	
	/**
	 *  Ascii validation 
	 * 
	 * @param validatedString any String to be checked for Ascii validity
	 * @return null if not valid otherwise it returns ASCII normalized String 
	 */
	 
	public String validateAscii(String validatedString)
	{
		String normalizedString=rn.normalize(validatedString);
		
		// A null from the normalizer is treated as invalid.
		if (normalizedString==null){
			return null;		
		}
		    
		try {
			// test for ASCII
			byte[] b=normalizedString.getBytes("UTF-8");
			// In UTF-8 every non-ASCII char takes more than one byte, so a byte count above the
			// char count means non-ASCII content.
			if (b.length > normalizedString.length())
			{
				return null; 
			}
			else
				return normalizedString;
		} catch (UnsupportedEncodingException uee) {
			// UTF-8 support is required of every JVM, so this branch is only a fallback to
			// invalid.
			return null;
		}
	}

	/**
	 *  Helper for validating Integers that have to be greater than or equal to the parameter int.
	 *  Returns null in case the validation fails.
	 *  
	 *  @param validatedIntString		the string representation of the Int to be validated.
	 *  @param min		the threshold.
	 *  @return the normalized representation of the Int to be validated.
	 */
	public String validateIntegerGreaterEqualThan(String validatedIntString, int min)
	{
		// With Integer.MAX_VALUE as the upper bound, only the lower bound can fail.
		return validateRangedInteger(validatedIntString, min, Integer.MAX_VALUE);
	}
	
	/**
	 *  Helper for validating Integers that have to be smaller than or equal to the parameter int.
	 *  Returns null in case the validation fails.
	 *  
	 *  @param validatedIntString		the string representation of the Int to be validated.
	 *  @param max		the threshold.
	 *  @return the normalized representation of the Int to be validated.
	 */
	public String validateIntegerSmallerEqualThan(String validatedIntString, int max)
	{
		// With Integer.MIN_VALUE as the lower bound, only the upper bound can fail.
		return validateRangedInteger(validatedIntString, Integer.MIN_VALUE, max);
	}
	
	/**
	 *  Helper for validating Integers that have to lie between min and max (inclusive).
	 *  Returns null in case the validation fails.
	 *  
	 *  @param validatedIntString		the string representation of the Int to be validated.
	 *  @param min		the lower bound.
	 *  @param max		the upper bound.
	 *  @return the normalized representation of the Int to be validated.
	 */
	public String validateRangedInteger(String validatedIntString, int min, int max)
	{
		String normalizedString = rn.normalize(validatedIntString);
		String result = normalizedString;
		try
		{
			// The normalized string, not the raw input, is parsed and returned, so callers get the
			// folded form.
			int numberToTest = Integer.parseInt(normalizedString);
			
			if (numberToTest < min || numberToTest > max)
			{
				result = null;
			}
		} catch (NumberFormatException nfe)
		{
			// Non-numeric text and values outside int range both yield null rather than an
			// exception.
			result = null;
		}
		
		return result;
		
	}
	
		/**
		 *  Helper for  parsing decimal Integers.
		 * 
		 *  @param intString		the string representation of the Int to be parsed.		
		 */
		public int parseInteger(String intString) throws NumberFormatException
		{
			return parseInteger(intString, 10);
		}
	
	/**
	 *  Helper for parsing Integers. Shall be used for all String to Int conversions 
	 *  from values, that may have originated from the client
	 *  in order to prevent unplanned effects from Unicode tricks
	 * 
	 *  @param intString		the string representation of the Int to be parsed.
	 *  @param radix parsing base.
	 */
	public int parseInteger(String intString, int radix) throws NumberFormatException
	{
		// Unlike the validators, parse failures here propagate as NumberFormatException.
		String normalizedString = rn.normalize(intString);
		return Integer.parseInt(normalizedString, radix);
		
	}
		
	
	/**
	 *  Helper for normalization of a String. Shall be used for all entry points, where Strings
	 *  are compared against internal Strings of the server, in order to prevent
	 *  unwanted matches or escapes, that might occur from tricky Unicode comparison.
	 */
	public String normalizeString(String aString)
	{
		return rn.normalize(aString);
	}
	
}
