/*
 * Integer constants shared by the cross-reference code: a debug level and a numbered run of
 * message identifiers.
 */
package com.wm.app.b2b.server.util.xref;

/**
 * Fields of an interface are implicitly public static final, so a class can implement this
 * interface to use the names unqualified.
 */
public interface XrefConstants
{
	// Debug constants
	public static final int XREF_DEBUG_LEVEL			= 2;
	
	// Messages
	public static final int XREF_MSG0001		= 1;
	/**
	 * Each message constant's value equals the number in its name, running without gaps from 1 to
	 * 26, so a new message takes 27.
	 */
	public static final int XREF_MSG0002		= 2;
	public static final int XREF_MSG0003		= 3;
	public static final int XREF_MSG0004		= 4;
	public static final int XREF_MSG0005		= 5;
	public static final int XREF_MSG0006		= 6;
	public static final int XREF_MSG0007		= 7;
	public static final int XREF_MSG0008		= 8;
	public static final int XREF_MSG0009		= 9;
	public static final int XREF_MSG0010 		= 10;
	public static final int XREF_MSG0011 		= 11;
	public static final int XREF_MSG0012 		= 12;
	public static final int XREF_MSG0013 		= 13;
	public static final int XREF_MSG0014 		= 14;
	public static final int XREF_MSG0015 		= 15;
	public static final int XREF_MSG0016 		= 16;
	public static final int XREF_MSG0017 		= 17;
	public static final int XREF_MSG0018 		= 18;
	public static final int XREF_MSG0019 		= 19;
	public static final int XREF_MSG0020 		= 20;
	public static final int XREF_MSG0021 		= 21;
	public static final int XREF_MSG0022 		= 22;
	public static final int XREF_MSG0023 		= 23;
	public static final int XREF_MSG0024 		= 24;
	public static final int XREF_MSG0025 		= 25;
	public static final int XREF_MSG0026 		= 26;
}
