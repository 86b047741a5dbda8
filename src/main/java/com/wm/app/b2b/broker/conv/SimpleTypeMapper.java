/*
 * Translates between broker simple type codes, Java wrapper type codes and XML Schema simple
 * types. A schema type is reduced to a built-in XML Schema base name by computeBaseType, and that
 * name is then looked up in SimpleTypeRegistry. The two integer mappings scan one shared table of
 * code pairs in opposite directions.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.util.Name;
import com.wm.util.QName;

public class SimpleTypeMapper {

  final static Name SCHEMA_REC_NS = Name.create("http://www.w3.org/2001/XMLSchema");
  final static Name SCHEMA_CR_NS = Name.create("http://www.w3.org/2000/10/XMLSchema");
  final static Name SCHEMA_LC_NS = Name.create("http://www.w3.org/1999/XMLSchema");
  final static String STRING_REC_NS = "http://www.w3.org/2001/XMLSchema";
  final static String  WEBM_NS = "http://www.webmethods.com/2002/integration";
  final static QName WEBM_ISO_STRING = QName.create(WEBM_NS,"ISOLatin1String");
  final static QName WEBM_ISO_CHAR = QName.create(WEBM_NS, "ISOLatin1Character");

  // pairs of { broker simple type, java wrapper type }
  private static final int _javaWrapperTypeTable[][] = {
    { 0, 0 },
    { 2, 8 },
    { 4, 6 },
    { 1, 2 },
    { 33, 1 },
    { 24, 4 },
    { 20, 5 },
    { 8, 7 },
    { 40, 9 },
    { 49, 3 },
    { 66, 11 },
    { 66, 12 } };
  
  /**
   * A null type maps to 66, the same code the registry returns for names it does not know.
   */
  public static short getBrokerSimpleType(SimpleType st) throws TypeCoderException {
    if( st == null ) return 66;

    QName qName = null;
    try {
      qName = st.getQName();

      // Compares by identity against the two ISO Latin-1 constants; any exception from getQName is
      // ignored, so the base-type lookup still runs.
      if( qName == WEBM_ISO_STRING ) {
      	return 65;
      } else if( qName == WEBM_ISO_CHAR ) {
      	return 49;
      }
    } catch(Exception e) {}

    qName = computeBaseType(st);
    Name typeName = null;
    if( qName != null ) typeName = qName.getLocalName();
    if( typeName == null) {
      throw new TypeCoderException(ConverterExceptionBundle.class,
      	ConverterExceptionBundle.MISSING_SCHEMA_REF, "", st.getName());
    } else {
    	return _simpleTypeRegistry.get(typeName);
    }
  }

  /**
   * Returns the first row with a matching wrapper code, so wrappers 11 and 12 both give 66; an
   * unknown wrapper gives 0.
   */
  public static int getBrokerSimpleType(int javaWrapperType) {
    for( int i = 0; i < _javaWrapperTypeTable.length; i++ ) {
      if( _javaWrapperTypeTable[i][1] == javaWrapperType) return _javaWrapperTypeTable[i][0];
    }
    return 0;
  }

  /**
   * The first match wins, so broker type 66 always maps to wrapper 11, never 12; an unknown code
   * gives 0.
   */
  public static int getJavaWrapperType(int brokerSimpleType) {
    for( int i = 0; i < _javaWrapperTypeTable.length; i++ ) {
      if( _javaWrapperTypeTable[i][0] == brokerSimpleType) return _javaWrapperTypeTable[i][1];
    }
    return 0;
  }

  private final static URTypes UR_TYPES = new URTypes();
  private final static SimpleTypeRegistry _simpleTypeRegistry = new SimpleTypeRegistry();
  private final static QName computeBaseType(SimpleType st) {
    BuiltIns builtIns = BuiltIns.current();
    QName concretType = null;
    if( st.isProxy() ) {
      concretType = st.getQName();
      if( builtIns.get(concretType) != null) return concretType;
    }
    String typeName = st.getName();
    // Everything from "_customized" onward is dropped, so "int_customized" is looked up as the
    // built-in "int" in the 2001 schema namespace.
    int index = typeName.indexOf("_customized");
    if( index != -1 ) typeName = typeName.substring(0, index);
    QName typeQName = QName.create(SimpleTypeMapper.STRING_REC_NS, typeName);

    if( builtIns.get(typeQName) != null ) return typeQName;

    HashSet typeHeirarchy = st.getTypeHeirarchy();
    if( typeHeirarchy == null ) {
      return QName.create(SimpleTypeMapper.STRING_REC_NS, st.getSourceName());
    }
    // walk the type hierarchy from its end for a built-in type that is not a ur-type
    Object[] heirarchy = typeHeirarchy.toArray();
    // Walks from the last entry to the first and returns the first built-in type that is not a
    // ur-type. If none qualifies, or there is no hierarchy, the source name is used under the 2001
    // namespace.
    for(int i = heirarchy.length - 1; i > -1; i--) {
      QName baseType = (QName)heirarchy[i];
      if( !UR_TYPES.contains(baseType) && builtIns.get(baseType) != null ) return baseType;
    }
    return QName.create(SimpleTypeMapper.STRING_REC_NS, st.getSourceName());
  }

}
