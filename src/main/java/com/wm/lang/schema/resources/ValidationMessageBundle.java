package com.wm.lang.schema.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of schema validation errors.
 */
public class ValidationMessageBundle extends B2BListResourceBundle
{
	/**
	 * The keys are the numbers "1" to "13" as strings. Each key must have a row with its text in
	 * contents.
	 */
	public static final String MESSAGE_COMPLEXCONTENT_EXPECTED      = String.valueOf( 1 );
	public static final String MESSAGE_DOCUMENTELEMENT_NOTFOUND     = String.valueOf( 2 );
	public static final String MESSAGE_ELEMENTDEFINITION_NOTFOUND   = String.valueOf( 3 );
	public static final String MESSAGE_EMPTYCONTENT_EXPECTED        = String.valueOf( 4 );
	public static final String MESSAGE_EXPECTED_SIMPLE              = String.valueOf( 5 );
	public static final String MESSAGE_EXTRANEOUS_ATTRIBUTE         = String.valueOf( 6 );
	public static final String MESSAGE_EXTRANEOUS_ELEMENT           = String.valueOf( 7 );
	public static final String MESSAGE_FIXEDVALUEERROR              = String.valueOf( 8 );
	public static final String MESSAGE_INCOMPATIBLE_TYPE            = String.valueOf( 9 );
	public static final String MESSAGE_INCORRECT_ELEMENT            = String.valueOf( 10 );
	public static final String MESSAGE_MISSING_ATTRIBUTE            = String.valueOf( 11 );
	public static final String MESSAGE_MISSING_ELEMENT              = String.valueOf( 12 );
	public static final String MESSAGE_TYPE_REQUIRED_FOR_ABSTRACT   = String.valueOf( 13 );

	//Return the product SKU component
	public String getProdComponent()
	{
	    return "S";
	}
	//Return the integer facility for the messages in this subclass of ListResourceBundle
	public int getFacility()
	{
	    return 83;
	}
	/**
	 * Returns the array itself, not a copy, so a caller that changes it changes this bundle.
	 */
	public Object[][] getContents()
	{
	    return contents;
	}

	/**
	 * Each row is a key, then its message. A new message needs both a constant and a row here.
	 */
	static final Object[][] contents = {
		{MESSAGE_COMPLEXCONTENT_EXPECTED,    "Complex content expected" },
		{MESSAGE_DOCUMENTELEMENT_NOTFOUND,   "Document element not found" },
		{MESSAGE_ELEMENTDEFINITION_NOTFOUND, "Element definition not found" },
		{MESSAGE_EMPTYCONTENT_EXPECTED,      "Empty content expected" },
		{MESSAGE_EXPECTED_SIMPLE,            "Simple content expected" },
		{MESSAGE_EXTRANEOUS_ATTRIBUTE,       "Extraneous attribute" },
		{MESSAGE_EXTRANEOUS_ELEMENT,         "Extraneous element" },
		{MESSAGE_FIXEDVALUEERROR,            "Value differs from the fixed value" },
		{MESSAGE_INCOMPATIBLE_TYPE,          "Type is not compatible with the declared type" },
		{MESSAGE_INCORRECT_ELEMENT,          "Incorrect element" },
		{MESSAGE_MISSING_ATTRIBUTE,          "Missing attribute" },
		{MESSAGE_MISSING_ELEMENT,            "Missing element" },
		{MESSAGE_TYPE_REQUIRED_FOR_ABSTRACT, "A type is required for an abstract element" }
		};
}
