package com.zallador.metadata.vocab;

import java.net.URI;

/**
 * Stand-in for the registry publisher library's vocabulary of XML Schema datatypes of literal
 * attribute values.
 */
public interface IXsdTypeConstants {

	String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema#";

	URI XSD_STRING = URI.create(XSD_NAMESPACE + "string");
}
