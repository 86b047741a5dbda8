/*
 * Static helpers that walk nested Broker sequences by adding "[]" to a field name; each added
 * suffix names the element type of the level above. Any BrokerException first marks the
 * RecordContext unsuccessful and is then rethrown as TypeCoderException.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

public abstract class ISRecordBuilder
{
    protected static int getSequenceDimension(BrokerAdminTypeDef def,
                                  String seqName, RecordContext context)
                                  throws TypeCoderException
    {
        int dim = 0;
        try 
        {
            short seqType = def.getFieldType(seqName);
            // 129 is the broker sequence field type
            if (seqType == 129)
            {
                // For example, field "a" holds a sequence of sequences of ints: "a" is 129, "a[]"
                // is 129, and "a[][]" is not, so the result is 2. A field that is not a sequence
                // gives 0.
                dim += getSequenceDimension(def, seqName + "[]", context) + 1; 
            }
            return dim;
        }
        catch (BrokerException e)
        {
            context.setUnsuccesful();
            throw new TypeCoderException(e);
        }
    }

    protected static short getSequenceType(BrokerAdminTypeDef def, String seqName, 
                               int dimension, RecordContext context)
                               throws TypeCoderException
    {
        try
        {
            // Dimension 2 on "a" recurses to "a[]" and then "a[][]", and returns the type of
            // "a[][]".
            if (dimension == 0)
                return def.getFieldType(seqName);

            return getSequenceType(def, seqName + "[]", dimension -1, context);
        }
        catch (BrokerException e)
        {
            context.setUnsuccesful(); 
            throw new TypeCoderException(e);
        }
    }

    protected static boolean isSequenceOfStruct(BrokerAdminTypeDef def,
                      String seqName, RecordContext context) throws TypeCoderException
    {
        int trycount = 0;
        short seqType;

        try
        {
            // walk down nested sequences to the element type
            do
            {
                // The do loop adds the suffix before the first check, so the field's own type is
                // never tested. The result is true only when the first type below all the sequence
                // levels is the struct code.
                seqName += "[]";
                seqType = def.getFieldType(seqName);
            }
            while (seqType == 129);
        }
        catch (BrokerException e)
        {
			context.setUnsuccesful();
            throw new TypeCoderException(e); 
        }

        if (seqType == 130)
            return true;

        return false;
    }
}
