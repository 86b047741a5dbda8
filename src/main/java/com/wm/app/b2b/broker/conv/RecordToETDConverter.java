/*
 * Turns an NSRecord tree into broker field definitions on a BrokerAdminTypeDef, collecting
 * problems as warnings in an EventTypeDefContext instead of stopping. The public convert first
 * warns about duplicate top-level child names, then the private convert walks the fields
 * recursively. Simple and object fields go through EventTypeSimpleFieldBuilder. Nested records and
 * record references become struct definitions, which are filled by recursion and then set on the
 * parent under a name carrying "[]" markers. A set of record names along the current path stops
 * recursive references.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.BrokerUtil;
import com.wm.util.LocalizedMessage;
import com.wm.util.Strings;

import java.util.HashSet;

public class RecordToETDConverter extends Converter {

  /**
   * Duplicates are only reported, not removed, and only among the record's direct children;
   * conversion still runs over every field.
   */
  public static IData convert(BrokerAdminTypeDef def, String eventTypeName, NSRecord record) throws TypeCoderException {
    EventTypeDefContext context = new EventTypeDefContext();
    // first check if there are any duplicate field names
    NSField[] children = record.getFields();
    HashSet childNames = new HashSet(10);
    String recName = record.getNSName().toString();
    for(int i = 0; i < children.length; i++) {
      String childName = children[i].getName();
      String[] names = { childName, recName };
      if( childNames.contains(childName) ) {
        context.addWarning("typeCoder001", new LocalizedMessage(ConverterExceptionBundle.class,
          ConverterExceptionBundle.FOUND_DUP_RECORD_NAME, null, names));
      } else {
        childNames.add(childName);
      }
    }

    // Seeding the path with the root's own name makes a reference back to the root count as
    // recursive.
    HashSet parentNames = new HashSet(10);
    parentNames.add(record.getNSName());
    convert(def, eventTypeName, record, context, parentNames, recName);

    return context.packageResult();
  }

  private static BrokerAdminTypeDef convert(BrokerAdminTypeDef def, String eventTypeName, NSRecord record, EventTypeDefContext context, HashSet parentNames, String topRecName) throws TypeCoderException {
  	NSField[] children = record.getFields();

    BrokerAdminTypeDef childDef = null;
    for(int i = 0; i < children.length; i++) {
      NSField child = children[i];
      int fieldType = child.getType();
      int dim = child.getDimensions();
      String childName = child.getName();

      // Fields named "_env" are skipped and produce no definition and no warning.
      if( !childName.equals("_env") ) {
        // A name the broker rejects yields a warning and the field is left out, so the rest of the
        // record still converts.
        if( !BrokerUtil.validateFieldName(childName) ) {
          String[] names = { childName, topRecName };
          context.addWarning("typeCoder002", new LocalizedMessage(ConverterExceptionBundle.class,
            ConverterExceptionBundle.INVALID_FIELD_NAME, null, names));
        } else {
          String comment = child.getComment();

          switch( fieldType ) {

      	    case 1:
            case 3:
              // Broker field names carry the array markers, so a field "x" with dim 2 is defined
              // as "x[][]".
              if( dim == 1 ) {
                childName = Strings.cat(childName, "[]");
              } else if( dim == 2 ) {
              	childName = Strings.cat(childName, "[][]");
              }
              childDef = EventTypeSimpleFieldBuilder.build(child, childName, dim, fieldType, comment, context);
              // Object fields with wrapper type 0 or 10 get an extra "[]" only when dim is 0; the
              // builder above has already run with the unsuffixed name.
              childName = getObjectUnknownName(child, fieldType, dim, childName);
              break;
            case 2: {
              NSRecord childRecord = (NSRecord)child;
              if( dim == 1 ) childName = Strings.cat(childName, "[]");
              childDef = EventTypeStructBuilder.build(childName, dim, comment, context);
              childDef = convert(childDef, childName, childRecord, context, parentNames, topRecName);
            }
            break;

            case 4: {
              NSRecord childRecord = (NSRecord)child;
              NSName recordRefName = ((NSRecordRef)child).getTargetName();
              // Only references to records on the current path count as recursive, and the set is
              // cloned per branch, so two sibling fields that reference the same record are both
              // converted. If root A references B and B references A again, the inner A is
              // reported and skipped through continue, so no definition is set for it.
              if( parentNames.contains(recordRefName) ) {
                String[] names = { childName, topRecName };
                context.addWarning("typeCoder004", new LocalizedMessage(ConverterExceptionBundle.class,
                  ConverterExceptionBundle.FOUND_RECUSIVE_RECORD, null, names));
                continue;
              } else {
                HashSet childrenNames = (HashSet)parentNames.clone();
                childrenNames.add(recordRefName);
                if( dim == 1 ) childName = Strings.cat(childName, "[]");
                childDef = EventTypeStructBuilder.build(childName, dim, comment, context);
                childDef = convert(childDef, childName, childRecord, context, childrenNames, topRecName);
              }
            }
          }
          try {
            // The child definition is set on the parent after its own children were filled by the
            // recursive call.
            def.setFieldDef(childName, childDef);
          } catch(BrokerException be) {
            throw new TypeCoderException(be);
          }
        }
      }
    }

    return def;

  }

  /**
   * For example, an unarrayed object field "obj" with wrapper type 10 is named "obj[]"; every
   * other case keeps the name unchanged.
   */
  private static String getObjectUnknownName(NSField field, int fieldType, int dim, String name) {
    if( fieldType == 3 ) {
      int wrapperType = field.getJavaWrapperType();
      if( wrapperType == 0 || wrapperType == 10) {
        if( dim == 0 ) {
          name = Strings.cat(name, "[]");
        }
      }
    }
    return name;
  }
}
