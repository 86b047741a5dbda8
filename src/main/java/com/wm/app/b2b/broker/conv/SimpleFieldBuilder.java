/*
 * Builds a simple NSField of kind 1 with the given dimension, optional and not nillable. Broker
 * type 65 gets the ISOLatin1String content type and type 49 gets ISOLatin1Character.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;

public class SimpleFieldBuilder extends ISRecordBuilder{

  public static NSField build(Namespace ns, String fieldName, int dim, String comment, short type, RecordContext context) {
    NSField field = new NSField(ns, fieldName, 1, dim);
		if( comment != null ) field.setComment(comment);
		SimpleType st = null;

    if( type == 65 ) {
      st = SimpleTypeUtil.create(ns, SimpleTypeMapper.WEBM_ISO_STRING);
    } else if( type == 49 ) {
      st = SimpleTypeUtil.create(ns, SimpleTypeMapper.WEBM_ISO_CHAR);
    }
    // Other type codes, such as 66, get no content type.
    if( st != null ) {
    	field.setContentType(st);
   	}
    field.setNillable(false);
    field.setOptional(true);
    
    return field;
  }
}
