/*
 * Turns an NSField into a BrokerAdminTypeDef that carries a simple Broker type code. Field type 1
 * is mapped through its content type, field type 3 through its Java wrapper type, and any other
 * field type keeps code 0. A BrokerException from the constructor is rethrown as
 * TypeCoderException.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Strings;

public class EventTypeSimpleFieldBuilder extends BrokerEventTypeDefBuilder
{
    static BrokerAdminTypeDef build(NSField field, String name, int dim,
    		int fieldType, String comment, EventTypeDefContext context)
    		throws TypeCoderException
    {
        short defType = 0;

        try
        {
            if (fieldType == 1)
            {
                ContentType cType = field.getContentType();
                // A null content type is passed on to the mapper as null, and a non-null one is
                // cast to SimpleType.
                SimpleType sType = (cType != null) ? (SimpleType)cType : null;
                defType = SimpleTypeMapper.getBrokerSimpleType(sType);
            }
            else if (fieldType == 3)
            {
                int javaWrapperType = field.getJavaWrapperType();
				// Wrapper type 10 goes straight to code 1 without asking the mapper.
				if (javaWrapperType == 10)
                    defType = 1;
                else
				{
	                // The mapper's int result is narrowed to a short here.
	                Integer temp = new Integer(SimpleTypeMapper.getBrokerSimpleType(javaWrapperType));
    	            defType = temp.shortValue();
                // When the mapper finds no match it returns 0, and code 1 is used instead.
                if (defType == 0)
                {
                    defType = 1;
                    if (dim == 0)
                        name = Strings.cat(name, "[]");
					}                    	
				}                    	
            }

            return new BrokerAdminTypeDef(defType);
        }
        catch (BrokerException e)
        {
            throw new TypeCoderException(e);
        }
    }
}
