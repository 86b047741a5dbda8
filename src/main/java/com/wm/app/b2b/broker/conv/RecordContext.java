/*
 * Holds the result of converting a Broker definition into an NSRecord. The success flag starts
 * true. addError stores an entry and clears the flag, while setUnsuccesful clears the flag with no
 * entry, so a failure can come with an empty errors array. Warnings never change the flag.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.util.LocalizedMessage;

import java.util.Vector;

/**
 * Context class encapsulating the status for conversion of broker event type definition to
 * Integration Server NSRecord definition.
 * 
 */
public class RecordContext extends Context
{

    private boolean _isSuccesful = true;
    private Vector _errors;
    private Vector _warnings;

    public RecordContext()
    {
        _isSuccesful = true;
        _errors = new Vector(2);
        _warnings = new Vector(2);
    }

    boolean isSuccesful()
    {
        return _isSuccesful;
    }

    void setUnsuccesful()
    {
        _isSuccesful = false;
    }

    IData[] getErrors()
    {
        // A new array is built on each call, so adding entries later does not change arrays
        // already returned.
        IData[] errors = new IData[_errors.size()];
        _errors.copyInto(errors);
        return errors;
    }

    IData[] getWarnings()
    {
        IData[] warnings = new IData[_warnings.size()];
        _warnings.copyInto(warnings);
        return warnings;
    }

    void addWarning(String warningCode, LocalizedMessage msg)
    {
        _warnings.addElement(createWarning(warningCode, msg));
    }

    void addError(LocalizedMessage msg)
    {
        _isSuccesful = false;
        _errors.addElement(createError(msg));        
    }

}
