/*
 * Makes an optional, non-nillable NSField of field type 3 with the given dimension, Java wrapper
 * type and optional comment. EventTypeSimpleFieldBuilder reads that same wrapper type back for
 * field type 3.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.Namespace;

public class ObjectFieldBuilder extends ISRecordBuilder
{
    public static NSField build(Namespace ns, String fieldName,
                                      int type, int dim, String comment, 
                                      RecordContext context)
    {
        NSField field = new NSField(ns, fieldName, 3, dim);
        if (comment != null)
        {
            field.setComment(comment);
        }

        field.setJavaWrapperType(type);
        field.setNillable(false);
        field.setOptional(true);
        return field;
    }

}
