package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.util.LocalizedMessage;

import java.util.Vector;

/**
 * Context class encapsulating the status for conversion of an event type definition to an NSRecord
 * or NSSchema.
 * 
 */
public class EventTypeDefContext extends Context
{
	/**
	 * Status starts successful; this class has no setter or error adder, so getErrors always
	 * returns an empty array.
	 */
	private boolean	_isSuccesful = true;
	private Vector	_errors		= new Vector(2);
	private Vector	_warnings	= new Vector(2);

	boolean isSuccesful()
	{
		return _isSuccesful;
	} // isSuccessful()

	/**
	 * Returns a copied array, so callers cannot change the stored list.
	 */
	public IData[] getErrors()
	{
		IData[] errors = new IData[_errors.size()];
		_errors.copyInto(errors);
		
		return errors;
	} // getErrors()

	public IData[] getWarnings()
	{
		IData[] warnings = new IData[_warnings.size()];
		_warnings.copyInto(warnings);
		
		return warnings;
	} // getWarnings()

	/**
	 * Warnings never change the success status.
	 */
	public void addWarning(String warningCode, LocalizedMessage msg)
	{
		_warnings.addElement(createWarning(warningCode, msg));
	} // addWarning()
}
