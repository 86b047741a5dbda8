/*
 * Collects the outcome of one conversion so it can be returned as a single IData. Subclasses
 * supply the success flag and the lists of errors and warnings. The static helpers turn a
 * LocalizedMessage into an entry, with its text fixed in the JVM default locale when the entry is
 * made. packageResult then gathers the flag and both lists into one result.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.LocalizedMessage;

import java.util.Locale;

/**
 * The context used to collect the result of each converting process, includes
 * the result status, warning and errors.
 *
 */
public abstract class Context
{
	/**
	 * These keys name the entries in the IData built below; isSuccessful holds the string "true"
	 * or "false", not a Boolean.
	 */
	public static final String	IS_SUCCESSFUL		    = "isSuccessful";
	public static final String	TRUE				    = "true";
	public static final String	FALSE				    = "false";
	public static final String	ERROR				    = "errors";
	public static final String	WARNING				    = "warnings";
	public static final String	ERROR_MSG			    = "errorMessage";
	public static final String	WARNING_MSG			    = "warningMessage";
	public static final String	WARNING_CODE		    = "warningCode";
    /**
     * Codes that callers pass with a warning; the code is stored under warningCode next to the
     * warning's text.
     */
    public static final String  WARN_CODE_DUP_FIELD     = "typeCoder001";
    public static final String  WARN_CODE_INVALID_FIELD = "typeCoder002";
    static final String  WARN_CODE_RECORD_EXISTED       = "typeCoder003";
    static final String  WARN_CODE_RESCURSIVE_RECORD    = "typeCoder004";

	abstract boolean isSuccesful();

	abstract IData[] getErrors();
	
	abstract IData[] getWarnings();

    /**
     * The cursor is destroyed before the warning is returned, so the caller gets a plain IData
     * holding only the code and the text.
     */
    static IData createWarning(String warningCode, LocalizedMessage msg)
    {
        IData warning = IDataFactory.create();
        IDataCursor idc = warning.getCursor();

        IDataUtil.put(idc, WARNING_CODE, warningCode);
        IDataUtil.put(idc, WARNING_MSG, msg.getLocalizedMessage(Locale.getDefault()));

        idc.destroy();
        return warning;
    } // createWarning()

    static IData createError(LocalizedMessage msg)
    {
        IData error = IDataFactory.create();
        IDataCursor idc = error.getCursor();

        IDataUtil.put(idc, ERROR_MSG, msg.getLocalizedMessage(Locale.getDefault()));

        idc.destroy();
        return error;
        
    } // createError()

    public IData packageResult()
    {
        IData result = IDataFactory.create();
        IDataCursor idc = result.getCursor();
        // The errors entry is written only on failure, but warnings is always written, even when
        // the array is empty. For example, a success with one warning gives isSuccessful "true"
        // and a warnings array of length 1, with no errors key.
        if (isSuccesful())
            IDataUtil.put(idc, IS_SUCCESSFUL, TRUE);
        else
        {
            IDataUtil.put(idc, IS_SUCCESSFUL, FALSE);
            IDataUtil.put(idc, ERROR, getErrors());            
        }
        IDataUtil.put(idc, WARNING, getWarnings());
        
        return result;
    } // packageResult()
}
