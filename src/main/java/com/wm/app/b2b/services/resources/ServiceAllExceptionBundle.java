/*
 * Maps numeric error codes to English message templates. Each code is a public String constant
 * made from a number between 9001 and 9045, and getContents returns the static contents table,
 * whose rows pair one of those constants with its template. Callers name a message by its
 * constant, so the code text is the key. Every constant has exactly one row, though the rows are
 * not in numeric order. A new code needs both a constant and a row.
 */
package com.wm.app.b2b.services.resources;

import com.wm.util.B2BListResourceBundle;

public class ServiceAllExceptionBundle extends B2BListResourceBundle
{

  /**
   * Fixed component identifier. ServiceAllExceptionBundle_en inherits it unchanged.
   */
  public String getProdComponent() {
    return "S";
  }

  /**
   * Fixed facility number, returned as a constant with no lookup.
   */
  public int getFacility() {
    return 62;
  }
  
  /**
   * Returns the shared static table itself rather than a copy, so callers must treat its rows as
   * read-only.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * String.valueOf turns the int into its decimal text, so this key is "9001"; lookups must use
   * that string, not the int.
   */
  public static final String SERVICE_ARGUMENT_NULL
                = String.valueOf(9001);
  public static final String ILLEGAL_XML_NAME 
                = String.valueOf(9002);
  public static final String TOO_MANY_ROOTS 
                = String.valueOf(9003);
  public static final String ILLEGAL_ATTRIBUTE_NAME 
                = String.valueOf(9004);
  public static final String ILLEGAL_ELEMENT_NAME
                = String.valueOf(9005);
  public static final String RECORD_NOT_FOUND
                = String.valueOf(9006);
  /**
   * Codes 9007 to 9009 are the recordName forms of the checks that 9025 to 9027 make for
   * documentTypeName. Each form is a separate key with its own row.
   */
  public static final String COLLECTION_PARA_MUST_BE_NULL_REC
                = String.valueOf(9007);
  public static final String MAKEARRAY_PARA_MUST_BE_FALSE_REC 
                = String.valueOf(9008);
  public static final String ARRAY_PARA_MUST_BE_NULL_REC 
                = String.valueOf(9009);
  /**
   * Has no documentTypeName counterpart of the same name; the closest is
   * DOCUMENTS_PARA_MUST_BE_NULL at 9028.
   */
  public static final String RECORD_PARA_MUST_BE_NULL
                = String.valueOf(9010);
  public static final String NO_OUTPUT_SIGNATURE 
                = String.valueOf(9011);
  public static final String NO_RECORD_GEN
                = String.valueOf(9012);
  public static final String NO_NSNAME_GEN 
                = String.valueOf(9013);
  /**
   * Codes 9012 to 9016 carry fixed text naming internal steps. Only NO_ELEMENT_DEF_NAME_FOUND
   * takes an argument, the missing name in {0}.
   */
  public static final String FOUND_NESTED_CP
                = String.valueOf(9014);
  public static final String NO_ELEMENT_DEF_FOUND
                = String.valueOf(9015);
  public static final String NO_ELEMENT_DEF_NAME_FOUND
                = String.valueOf(9016);
  public static final String DOCUMENT_NODE_PARA_NULL
                = String.valueOf(9017);
  /**
   * Takes two arguments: the package in {0} and the document type in {1}.
   */
  public static final String NO_NSRECORD_GEN 
                = String.valueOf(9018);
  public static final String DOCUMENT_NODE_NULL
                = String.valueOf(9019);
  public static final String RECORD_ALREADY_EXISTS
                = String.valueOf(9020);
  /**
   * Takes no argument, while OBJECT_DOES_NOT_EXISTS at 9022 puts the object name in {0}.
   */
  public static final String OBJECT_IS_NULL
                = String.valueOf(9021);
  public static final String OBJECT_DOES_NOT_EXISTS 
                = String.valueOf(9022);
  public static final String CONFORMS_PARA_NULL
                = String.valueOf(9023);
  /**
   * Its template ends with {0}, so the single argument is appended after the fixed text.
   */
  public static final String NOT_SUPPORTED
                = String.valueOf(9024); 
  public static final String COLLECTION_PARA_MUST_BE_NULL
                = String.valueOf(9025);
  public static final String MAKEARRAY_PARA_MUST_BE_FALSE
                = String.valueOf(9026);
  public static final String ARRAY_PARA_MUST_BE_NULL
                = String.valueOf(9027);
  public static final String DOCUMENTS_PARA_MUST_BE_NULL
                = String.valueOf(9028);
  public static final String SCHEMA_DOMAIN_MISMATCH
                = String.valueOf(9029);
  /**
   * Codes 9030 to 9042 describe the position of an XML event reader using the START_ELEMENT,
   * END_ELEMENT and ENTITY_REFERENCE state names from javax.xml.stream. UNEXPECTED_EVENT_TYPE and
   * EXPECTED_NON_NULL_LOCAL_NAME take the event in {0}.
   */
  public static final String NO_MORE_EVENTS_AVAILABLE
  				= String.valueOf(9030);
  public static final String OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED
  				= String.valueOf(9031);
  public static final String CURRENT_EVENT_IS_NOT_A_START_ELEMENT
  				= String.valueOf(9032);
  public static final String ELEMENT_IS_NOT_A_TEXT_ONLY_ONE
  				= String.valueOf(9033);
  public static final String CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT
  				= String.valueOf(9034);
  public static final String CURRENT_STATE_NOT_START_ELEMENT_END_ELEMENT_OR_ENTITY_REFERENCE
  				= String.valueOf(9035);
  public static final String UNEXPECTED_EVENT_TYPE
  				= String.valueOf(9036);
  public static final String ELEMENT_TEXT_CONTENT_MAY_NOT_CONTAIN_START_ELEMENT
  				= String.valueOf(9037);
  public static final String UNEXPECTED_END_OF_DOCUMENT_WHEN_READING_ELEMENT_TEXT_CONTENT
  				= String.valueOf(9038);
  public static final String PARSER_MUST_BE_ON_START_ELEMENT_TO_READ_NEXT_TEXT
  				= String.valueOf(9039);
  public static final String CURRENT_STATE_NOT_START_ELEMENT
  				= String.valueOf(9040);
  public static final String EXPECTED_NON_NULL_LOCAL_NAME
  				= String.valueOf(9041);
  /**
   * Takes two arguments, the expected local name and then the current one.
   */
  public static final String EXPECTED_LOCAL_NAME_NOT_MATCHING
  				= String.valueOf(9042);
  /**
   * Codes 9043 and 9044 list the accepted Java types for the xmlSource and xmlTarget arguments as
   * fixed text. Neither template takes an argument, so accepting a new type means editing the
   * wording.
   */
  public static final String XML_SOURCE_SHOULD_BE_OF_CORRECT_TYPE
				= String.valueOf(9043);
  public static final String XML_TARGET_SHOULD_BE_OF_CORRECT_TYPE
	= String.valueOf(9044);
  /**
   * Puts the offending character in {0}. Its row sits before 9030 in the table even though it has
   * the highest code.
   */
  public static final String INVALID_XML_CHARACTER
  				= String.valueOf(9045);
	
  /**
   * Each row is a key followed by its template. The {0} and {1} markers follow
   * java.text.MessageFormat syntax, so TOO_MANY_ROOTS formatted with 2 and 3 reads "Illegal
   * parameter value. 2 is too many root elements in boundNode.  Number attributes:3", keeping the
   * two spaces inside the joined literal. The field is package-private and static, so one table
   * serves this class and its locale subclass.
   */
  static final Object[][] contents = {
      { SERVICE_ARGUMENT_NULL,       
       "boundNode parameter is null"
      },
      { ILLEGAL_XML_NAME,
    	"Namespace prefix name \"{0}\" for uri {1} is not legal XML name"
      },
      { TOO_MANY_ROOTS, 
       "Illegal parameter value. {0} is too many root elements in boundNode.  " +
       "Number attributes:{1}"
      },
      { ILLEGAL_ATTRIBUTE_NAME,
    	"Attribute name \"{0}\" is not legal XML name"
      },
      { ILLEGAL_ELEMENT_NAME,
    	"Element name \"{0}\" is not legal XML name"
      },
      { RECORD_NOT_FOUND,
        "Illegal parameter value. Document Type \"{0}\" not found."
      },
      { COLLECTION_PARA_MUST_BE_NULL,
          "collect parameter must be null when using documentTypeName parameter"
      },
      { COLLECTION_PARA_MUST_BE_NULL_REC,
        "collect parameter must be null when using recordName parameter"
      },
      { MAKEARRAY_PARA_MUST_BE_FALSE,
        "MakeArrays parameter must be false when using documentTypeName parameter"
      },
      { MAKEARRAY_PARA_MUST_BE_FALSE_REC,
        "MakeArrays parameter must be false when using recordName parameter"
      },
      { ARRAY_PARA_MUST_BE_NULL,
        "Arrays parameter must be null when using documentTypeName parameter"
      },
      { ARRAY_PARA_MUST_BE_NULL_REC,
        "Arrays parameter must be null when using recordName parameter"
      },
      { RECORD_PARA_MUST_BE_NULL,
        "Records parameter must be null when using recordName parameter"
      },
      { DOCUMENTS_PARA_MUST_BE_NULL,
          "Documents parameter must be null when using documentTypeName parameter"
      },
      { NO_OUTPUT_SIGNATURE,
    	"no output signature"
      },
      { NO_RECORD_GEN,
    	"Internal error: no record generated by makeNSRecord"
      },
      { NO_NSNAME_GEN,
    	"Internal error: no NSName generated"
      },
      { FOUND_NESTED_CP,
    	"MakeRules.recursiveCollectRecordRefs found nested ContentParticleSet"
      },
      { NO_ELEMENT_DEF_FOUND,
    	"MakeRules.findElementDef no element definitions found"
      },
      { NO_ELEMENT_DEF_NAME_FOUND,
    	"MakeRules.findElementDef name \"{0}\" not found in DTD"
      },
      { DOCUMENT_NODE_PARA_NULL,
        "XML node parameter is null"
      },
      { NO_NSRECORD_GEN,
    	"No NSRecord generated for package \"{0}\" Document Type \"{1}\""
      },
      { DOCUMENT_NODE_NULL,
        "XML node is null"
      },
      { RECORD_ALREADY_EXISTS,
        "Document Type \"{0}\" already exists."
      },
      { OBJECT_IS_NULL,
    	"\"object\" is null"
      },
      { OBJECT_DOES_NOT_EXISTS,
    	"\"{0}\"  - object does not exist"
      },
      { CONFORMS_PARA_NULL,
        "conformsTo parameter is null"
      },
      { NOT_SUPPORTED,
    	"Integration Server does not support this type of object in validation {0}"
      }, 
      { SCHEMA_DOMAIN_MISMATCH,
          "The schema domain of the conformsTo object must match the schemaDomain parameter"
      },
      { INVALID_XML_CHARACTER,
		"The character {0} is not allowed in XML."
	  },
	  { NO_MORE_EVENTS_AVAILABLE,
		"No more xml events avaiable"
	  },
	  { OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED,
		"Other than space characters encountered"
	  },
	  { ELEMENT_IS_NOT_A_TEXT_ONLY_ONE,
		"Element is not a text-only one"
	  },
	  { CURRENT_EVENT_IS_NOT_A_START_ELEMENT,
		"Current event is not a START_ELEMENT"
	  },
	  { CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT,
		"Current state not START_ELEMENT or END_ELEMENT"
	  },
	  { CURRENT_STATE_NOT_START_ELEMENT_END_ELEMENT_OR_ENTITY_REFERENCE,
		"Current state not START_ELEMENT, END_ELEMENT or ENTITY_REFERENCE"
	  },
      { UNEXPECTED_EVENT_TYPE,
        "Unexpected event type {0}"
      },
      { ELEMENT_TEXT_CONTENT_MAY_NOT_CONTAIN_START_ELEMENT,
    	"element text content may not contain START_ELEMENT"
      },
      { UNEXPECTED_END_OF_DOCUMENT_WHEN_READING_ELEMENT_TEXT_CONTENT,
    	"unexpected end of document when reading element text content"
      },
      { PARSER_MUST_BE_ON_START_ELEMENT_TO_READ_NEXT_TEXT,
    	"parser must be on START_ELEMENT to read next text"
      },
      { CURRENT_STATE_NOT_START_ELEMENT,
    	"Current state not START_ELEMENT"
      },
      { EXPECTED_NON_NULL_LOCAL_NAME,
    	"Expected non-null local name, but current token not a START_ELEMENT, " +
        "END_ELEMENT or ENTITY_REFERENCE (was {0})"
      },
      { EXPECTED_LOCAL_NAME_NOT_MATCHING,
    	"Expected local name '{0}'; current local name '{1}'"
      },
      { XML_SOURCE_SHOULD_BE_OF_CORRECT_TYPE,
  		"xmlSource should be of type 'java.io.InputStream', 'java.io.Reader', " +
		"'org.w3c.dom.Node', 'javax.xml.stream.XMLStreamReader' or 'java.lang.String'"
  	  },
  	  { XML_TARGET_SHOULD_BE_OF_CORRECT_TYPE,
  		"xmlTarget should be of type 'java.io.OutputStream', 'java.io.Writer' or 'javax.xml.stream.XMLEventWriter'"
  	  }
  };
}
