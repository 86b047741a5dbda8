/*
 * Fills an NSRecord from a broker type definition by reading the field names under a dotted
 * prefix, looking up each field's broker type code and adding a matching field. Codes 49, 65 and
 * 66 become simple fields through SimpleFieldBuilder. Code 130 becomes a nested record, built by
 * recursing through addRecordField. Code 129 is first resolved to its element type and dimension.
 * Other codes become object fields whose Java wrapper type comes from SimpleTypeMapper. A
 * BrokerException at any depth marks the shared RecordContext unsuccessful before it is rethrown
 * as a TypeCoderException.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Strings;

public class RecordFieldBuilder extends ISRecordBuilder {

  /**
   * Children are appended to the record passed in, and that same record is returned; fieldName is
   * the broker path prefix, empty at the top level.
   */
  public static NSRecord build(Namespace ns, NSRecord record, BrokerAdminTypeDef def, RecordContext context, String fieldName, boolean isRoot) throws TypeCoderException {
    try {
      String objNamePrefix = fieldName;
      String[] names = def.getFieldNames(objNamePrefix);

      NSField childField = null;
      String comment = null;
      for(int i = 0; i < names.length; i++) {
        String name = names[i];
        String fullName;
        // Broker lookups need the full dotted path, so with prefix "order" and name "id" the type
        // is read for "order.id", while the field itself is named just "id".
        if( !objNamePrefix.equals("") ) {
          fullName = Strings.cat(objNamePrefix, ".", name);
        } else {
          fullName = name;
        }
        short type = def.getFieldType(fullName);

        switch(type) {

          case 49:
          case 65:
          case 66:
            childField = SimpleFieldBuilder.build(ns, name, 0, comment, type, context);
            record.addField(childField);
            break;

          case 129:
            // sequence: mapped by its element type and dimension
            int dim = getSequenceDimension(def, fullName, context);
            type = getSequenceType(def, fullName, dim, context);
            switch(type) {
              case 49:
              case 65:
              case 66:
              	// Simple sequences keep their dimension only up to 2; deeper ones fall back to an
              	// untyped object field.
              	if( dim > 2 ) {
            		addUnknowObjectField(ns, name, record, comment, context);
            	} else {
                childField = SimpleFieldBuilder.build(ns, name, dim, comment, type, context);
                record.addField(childField);
              }
              break;
              case 130:
            	// Only one-dimensional sequences of nested records become record lists; any other
            	// dimension becomes an untyped object field.
            	if( dim != 1 ) {
            		addUnknowObjectField(ns, name, record, comment, context);
            	} else {
            		addRecordField(ns, record, def, context, name, 1, comment, false, fullName);
            	}   
            	break;
              default:
            	if( dim != 1 ) {
            		addUnknowObjectField(ns, name, record, comment, context);
            	} else {
            		int javaType = SimpleTypeMapper.getJavaWrapperType(type);
            		// Wrapper type 2, which the table pairs with broker type 1, gets an NSField of
            		// kind 3 with wrapper 10 instead of going through ObjectFieldBuilder.
            		if( javaType == 2 ) {
            		  childField = new NSField(ns, name, 3, 0);
            		  childField.setJavaWrapperType(10);
            		  childField.setNillable(false);
            		  childField.setOptional(true);
            		} else {
            		  childField = ObjectFieldBuilder.build(ns, name, javaType, 1, comment, context);
            		}
            		record.addField(childField);
            	}   
    
      	    }
          break;
          case 130:
          	addRecordField(ns, record, def, context, name, 0, comment, false, fullName);
          	break;
          default: {
            int javaType = SimpleTypeMapper.getJavaWrapperType(type);
            childField = ObjectFieldBuilder.build(ns, name, javaType, 0, comment, context);
            record.addField(childField);
          }
        }
      }
      return record;
    } catch(BrokerException be) {
      context.setUnsuccesful();
      throw new TypeCoderException(be);
    }

  }

  /**
   * The "[]" suffix is added to the broker path only for dim 1, so the children of a record list
   * "a.b" are looked up as "a.b[].c"; the NSRecord itself keeps the plain name.
   */
  private static void addRecordField(Namespace ns, NSRecord record,
	  BrokerAdminTypeDef def, RecordContext context, String name, int dim, String comment, boolean isRoot, String fullName) throws TypeCoderException {
    NSRecord childRecord = new NSRecord(ns, name, dim);
    childRecord.setNillable(false);
    childRecord.setOptional(true);
    if( comment != null ) childRecord.setComment(comment);
    if( dim == 1 ) fullName = Strings.cat(fullName, "[]");
    childRecord = build(ns, childRecord, def, context, fullName, false);
    record.addField(childRecord);
  }

  /**
   * The field is built with wrapper type 0 and dimension 0, whatever the sequence dimension was.
   */
  private static void addUnknowObjectField(Namespace ns, String name,
      NSRecord record, String comment, RecordContext context) {
    NSField field = ObjectFieldBuilder.build(ns, name, 0, 0, comment, context);
    record.addField(field);
  }

  /**
   * Appends one "[]" per dimension, so ("x", 2) gives "x[][]"; a dim of 0 or less returns the name
   * unchanged.
   */
  private static String addDimToName(String name, int dim) {

  	String dimName = name;
    for(int i = 0; i < dim; i++) {
      dimName = Strings.cat(dimName, "[]");
    }
    return dimName;
  }

}
