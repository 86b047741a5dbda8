/*
 * Turns URL-encoded form or query data into a Values pipeline and renders pipeline values as
 * nested HTML tables. Decoding reads the whole stream into gBuffer, splits it on '&', URL-decodes
 * each name and value, optionally filters both for script content, and applies the duplicate and
 * list rules that the constructor takes from a system property. augment then moves name+"List"
 * entries onto a service's one-dimensional string inputs. Encoding walks values recursively
 * through the overloaded doEncode methods, either streaming bytes or building strings. Those
 * methods share the depth counter, the optional obj map and the byte conversion in getBytes.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.net.EncodeURL;
import com.wm.util.EncUtil;
import com.wm.util.List;
import com.wm.util.Streams;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Trace;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.StringCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class CGIBinCoder extends Coder {

    /**
     * Read once in the static block from the boolean system property watt.server.cgi.cache; when
     * true, encode creates a fresh obj map, and doEncode uses it to mark values it has already
     * rendered.
     */
    public static boolean cache = false;

    private boolean unicodeOut = false;
    private boolean filter = false;

    /**
     * ALWAYS adds a name+"List" array even for a name seen once, AS_NEEDED builds that array only
     * once a name repeats, and NEVER builds no arrays.
     */
    private enum ListCreation { ALWAYS, NEVER, AS_NEEDED };

    private ListCreation listHandling = ListCreation.AS_NEEDED;

    /**
     * When false, decode throws IOException on a repeated name; it stays false for the property
     * value error and for any unrecognized value.
     */
    private boolean allowDuplicates = false;

    /**
     * Incremented by every doEncode(Object) call and reset to 0 only by encode; the string
     * renderer uses it to decide whether to add width=100%.
     */
    int depth = 0;

    static {
	cache = Boolean.getBoolean("watt.server.cgi.cache");
    }

    Hashtable obj;

    /**
     * Example: with asNeeded (the default) or always, repeated names become lists. With never,
     * only the first value of a repeated name is kept, because later duplicates are skipped
     * silently. With error, or with an unrecognized value, a repeat throws.
     */
    public CGIBinCoder() {
	String prop = System.getProperty( "watt.server.http.listRequestVars", "asNeeded" );
	if ( prop.equalsIgnoreCase( "asNeeded" ) ) {
	    listHandling    = ListCreation.AS_NEEDED;
	    allowDuplicates = true;
	} else if ( prop.equalsIgnoreCase( "always" ) ) {
	    listHandling    = ListCreation.ALWAYS;
	    allowDuplicates = true;
	} else if ( prop.equalsIgnoreCase( "never" ) ) {
	    listHandling    = ListCreation.NEVER;
	    allowDuplicates = true;
	} else if ( prop.equalsIgnoreCase( "error" ) ) {
	    listHandling    = ListCreation.NEVER;
	    allowDuplicates = false;
	}
    }

    /**
     * Always text/html, whether or not unicodeOut is set.
     */
    public String getContentType() {
	return "text/html";
    }
    public void setUnicodeOut() {
	setUnicodeOut(true);
    }
    public void setUnicodeOut( boolean b ) {
	unicodeOut = b;
    }
    /**
     * Turns on EncUtil.filterHTML for IData keys and plain text leaves; no method here turns it
     * off again.
     */
    public void setFilter() {
	filter = true;
    }
    public boolean getUnicodeOut() {
	return unicodeOut;
    }

    public ListCreation getListHandling() {
	return listHandling;
    }

    public void setListHandling( ListCreation listHandling ) {
	this.listHandling = listHandling;
    }

    /**
     * Resets the cache map and depth before each document, so markers never refer to objects from
     * an earlier call. The BOM goes out first so that a reader can detect the two-byte output that
     * getBytes produces.
     */
    public void encode(OutputStream os, Values data)
	throws IOException, InvalidDatatypeException  {
	if( cache )
	    obj = new Hashtable(11);
	depth = 0;
	if( unicodeOut )
	    os.write(getBytes(BOM));
	os.write(getBytes("<BODY bgcolor=#dddddd>\r\n"));
	doEncode(data, os);
	os.write(getBytes("</BODY>\r\n"));
    }

    public Values decode( InputStream is, NSService service )
	throws IOException, InvalidDatatypeException
    {
        return decode(is, service, null);
    }

    public Values decode( InputStream is, NSService service, String enc )
        throws IOException, InvalidDatatypeException
    {
        Values out = null;
        // Script filtering is applied only for a BaseService whose ACL group is not "Anonymous";
        // any other service, including one that is not a BaseService, is decoded unfiltered.
        // augment runs after either path.
        if(service instanceof BaseService && !((BaseService) service).getAclGroup().equals("Anonymous")) {
            out = decode( is, enc, true );
        } else {
            out = decode( is, enc );
        }

        augment( out, service );
        return out;
    }

    /**
     * Example: input field id has type code 1 and one dimension, and the data holds
     * idList={"a","b"}; the result is id={"a","b"} with idList removed. A single String "a"
     * becomes id={"a"}. Values of any other type stay under the List key, and a null service or a
     * missing signature leaves the input unchanged.
     */
    static public void augment( Values input, NSService service ) {
	if ( service == null ) {
	    return;
	}
	NSSignature sig   = service.getSignature();
	NSRecord    sigIn = (sig != null) ? sig.getInput() : null;
	if ( sigIn != null ) {
	    NSField[] f = sigIn.getFieldNodes();
	    if ( f != null ) {
		for ( int i = 0 ; i < f.length ; i++ ) {
		    // one-dimensional string fields
		    if ( f[i].getType() == 1 &&
			 f[i].getDimensions() == 1
			)
		    {
			String nm = f[i].getName();
			String ln = Strings.cat( nm, "List" );
			Object nv = input.get( ln );
			if ( nv != null ) {
			    if ( nv instanceof String[] ) {
				input.put( nm, nv );
				input.remove( ln );
			    } else {
				if ( nv instanceof String ) {
				    String s[] = { (String)nv };
				    input.put( nm, s );
				    input.remove( ln );
				}
			    }
			}
		    }
		}
	    }
	}
    }

    public Values decode( InputStream is ) throws IOException, InvalidDatatypeException {
        return decode(is, (String)null);
    }

    /**
     * Example: "a=1&b=%20x&c" yields a="1", b=" x" and c=null. A token without '=' is used as the
     * name as it stands, without URL-decoding. StringTokenizer skips empty tokens, so "a=1&&b=2"
     * yields just two entries. A null enc falls back to EncUtil.getNetEncoding().
     */
    public Values decode( InputStream is, String enc, boolean XSS ) throws IOException, InvalidDatatypeException {
	IData       iData = IDataFactory.create();
	IDataCursor idc   = iData.getCursor();
        String      inputs = getData(is, enc);
	StringTokenizer st = new StringTokenizer(inputs, "&");

	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    String tname = null;
	    String tval  = null;
	    int    div   = token.indexOf( '=' );
	    if ( div == -1 ) {
		tname = token;
		tval  = null;
	    } else {
		tname = EncodeURL.decode(token.substring(0, div), enc == null ? EncUtil.getNetEncoding() : enc);
		tval  = EncodeURL.decode(token.substring(div + 1), enc == null ? EncUtil.getNetEncoding() : enc);
	    }

	    // Both name and value are filtered, and the value may be null here for a token without
	    // '='.
	    if ( XSS ) {
		tname = EncUtil.filterXSSHTML(tname);
		tval  = EncUtil.filterXSSHTML(tval);
	    }

	    // A repeat is routed to listHelper only when duplicates are allowed and lists are not
	    // disabled. NEVER combined with allowDuplicates drops the later value, and a disallowed
	    // repeat aborts the whole decode.
	    if ( isDuplicate(idc, tname) ) {
		if ( allowDuplicates && listHandling!=ListCreation.NEVER ) {
		    listHelper( idc, tname, tval, false );
		} else {
		    if ( !allowDuplicates ) {
			throw new IOException( "Duplicate query tokens found in URI: "+tname );
		    }
		}
	    } else {
		// Under ALWAYS, the first occurrence also gets a one-element List array, which later
		// repeats extend. Example: "x=1&x=2" gives x="1" and xList={"1","2"} in both ALWAYS and
		// AS_NEEDED modes, but a lone "x=1" gets xList only under ALWAYS.
		idc.insertAfter( tname, tval );
		if ( listHandling==ListCreation.ALWAYS ) {
		    listHelper( idc, tname, tval, true );
		}
	    }
	}
	return Values.use( iData );
    }

    public Values decode( InputStream is, String enc ) throws IOException, InvalidDatatypeException {
        return decode( is, enc, false );
    }

    /**
     * A name counts as present only when its first or last entry is null or a String, so entries
     * holding arrays or other objects under the same key do not make it a duplicate.
     */
    private static boolean isDuplicate( IDataCursor idc, String tname ) {
	if ( idc.first(tname) ) {
	    if ( idc.getValue()==null || idc.getValue() instanceof String ) {
		return true;
	    }
	}
	if ( idc.last(tname) ) {
	    if ( idc.getValue()==null || idc.getValue() instanceof String ) {
		return true;
	    }
	}
	return false;
    }

    /**
     * With no List array yet, builds one from the stored scalar plus the new value, or from the
     * new value alone on a first occurrence, and adds it at the end. Otherwise it copies the array
     * one slot longer. Example: xList={"1","2"} and tval "3" give {"1","2","3"}.
     */
    private static void listHelper( IDataCursor idc, String tname, String tval, boolean firstOccurence ) {
	String    scalarVal = getScalarValue( idc, tname );
	String    key       = tname+"List";
	Object    o         = getArgList( idc, key );

	if ( o==null || o instanceof String ) {
	    if ( firstOccurence ) {
		idc.last();
		idc.insertAfter( key, new String[] {tval} );
	    } else {
		idc.last();
		idc.insertAfter( key, new String[] {scalarVal, tval} );
	    }
	} else if ( o instanceof String[] ) {
	    String[] l  = (String[])o;
	    String[] ns = new String[l.length + 1];
	    System.arraycopy( l, 0, ns, 0, l.length );
	    ns[l.length] = tval;
	    putArgList( idc, key, ns );
	}
    }

    /**
     * Scans from the start for the first entry of the name that is null or a String; it returns
     * null both when that value is null and when no such entry exists.
     */
    private static String getScalarValue(  IDataCursor idc, String tname ) {
	idc.home();
	while ( idc.next(tname) ) {
	    Object returnVal = idc.getValue();
	    if ( returnVal==null ) {
		return null;
	    }
	    if ( returnVal instanceof String ) {
		return (String)returnVal;
	    }
	}
	return null;
    }

    /**
     * Returns the first String[] entry under the key, scanning from the start, or null when there
     * is none.
     */
    private static String[] getArgList( IDataCursor idc, String tname ) {
	idc.home();
	while ( idc.next(tname) ) {
	    if ( idc.getValue() instanceof String[] ) {
		return (String[])idc.getValue();
	    }
	}
	return null;
    }

    /**
     * Replaces every String[] entry under the key; listHelper keeps only one such entry per List
     * key.
     */
    private static void putArgList( IDataCursor idc, String tname, String[] argList ) {
	idc.home();
	while ( idc.next(tname) ) {
	    if ( idc.getValue() instanceof String[] ) {
		idc.setValue( argList );
	    }
	}
	return;
    }

    /**
     * Null writes nothing. Wrappers are unwrapped first: a StringCodable is unwrapped to its
     * value, then an IDataCodable, ValuesCodable or IDataPortable is turned into its data. IData
     * becomes a two-column key and value table that recurses into each value. Bytes are decoded
     * with the file encoding and rendered as text. Lists and Vectors are copied into arrays.
     * Tables and Dates have their own renderers, and any other value is written as its toString
     * text, HTML-filtered when filter is on.
     */
    public void doEncode(Object val, OutputStream os)
	throws IOException {
	depth++;
	if (val == null) {
	    return;
	}

	// Keys are the values themselves, compared by equals and hashCode. A non-String value seen
	// again is written as an "*ObjectRef(class)*" marker instead of being rendered again, which
	// also stops recursion through a structure that contains itself.
	if( cache ) {
	    Object po = obj.get(val);
	    if( po!=null && !(po instanceof String) ) {
		StringBuffer sb = new StringBuffer();
		sb.append("*ObjectRef(");
		sb.append(val.getClass());
		sb.append(")*");
		os.write(getBytes(sb.toString()));
		return;
	    } else {
		obj.put(val, val);
	    }
	}

	if( val instanceof StringCodable ) {
	    // leave ifc
	    val = ((StringCodable)val).getValue();
	}
	if( val instanceof IDataCodable ) {
	    val = ((IDataCodable)val).getIData();
	} else if( val instanceof ValuesCodable ) {
	    val = ((ValuesCodable)val).getValues();
	} else if( val instanceof IDataPortable ) {
	    val = ((IDataPortable)val).getAsData();
	}

	if (val instanceof IData) {
	    IData v = (IData)val;

	    StringBuffer sb = new StringBuffer();
	    sb.append("<TABLE bgcolor=#dddddd border=1>\n");
	    os.write(getBytes(sb.toString()));

	    if (v != null) {
		IDataCursor idc = v.getCursor();
		while (idc.next()) {
		    String key = idc.getKey();
		    if( filter )
			key = EncUtil.filterHTML(key);
		    os.write(getBytes("<TR>\n<TD valign=\"top\"><B>"));
		    os.write(getBytes(key));
		    os.write(getBytes("</B></TD>\n<TD>"));
		    doEncode(idc.getValue(), os);
		    os.write(getBytes("</TD>\n</TR>\n"));
		}
		idc.destroy();
	    }

	    os.write(getBytes("</TABLE>\n"));
	} else if (val instanceof byte[]) {
	    doEncode(new String(((byte[])val), EncUtil.getFileEncoding()), os);
	} else if (val instanceof Object[][]) { // this is before Object[]
	    doEncode((Object[][])val, os);
	} else if (val instanceof Object[]) {
	    doEncode((Object[])val, false, os);
	} else if (val instanceof List) {
	    List v = (List)val;
	    Object[] o = new Object[v.size()];
	    v.copyInto(o);
	    doEncode(o, false, os);
	} else if (val instanceof Vector) {
	    Vector v = (Vector)val;
	    Object[] o = new Object[v.size()];
	    v.copyInto(o);
	    doEncode(o, false, os);
	} else if (val instanceof Table) {
	    doEncode((Table)val, os);
	}
	else if ( val instanceof Date )
	{
	    doEncode( (Date)val, os );
	}
	else {
	    String encodedString = val.toString();
	    if(filter) {
		encodedString = EncUtil.filterHTML(encodedString);
	    }
	    os.write(getBytes(encodedString));
	}
    }

    /**
     * Mirrors the streaming renderer but returns the HTML as a String; null yields "".
     */
    public String doEncode (Object val)
	{
	depth++;
	if (val == null) {
	    return "";
	}
	if( cache ) {
	    Object po = obj.get(val);
	    if( po!=null && !(po instanceof String) )
		return "*ObjectRef(" + val.getClass() + ")*";
	    else
		obj.put(val, val);
	}

	if( val instanceof StringCodable ) {
	    // leave ifc
	    val = ((StringCodable)val).getValue();
	}
	if( val instanceof IDataCodable ) {
	    val = ((IDataCodable)val).getIData();
	} else if( val instanceof ValuesCodable ) {
	    val = ((ValuesCodable)val).getValues();
	} else if( val instanceof IDataPortable ) {
	    val = ((IDataPortable)val).getAsData();
	}

	if (val instanceof IData) {
	    IData v = (IData)val;

	    StringBuffer sb = new StringBuffer();
	    sb.append("\n<TABLE bgcolor=#dddddd border=1" + ((depth > 0) ? " width=100%" : "") + ">\n");

	    if (v != null) {
		IDataCursor idc = v.getCursor();
		while (idc.next()) {
		    String key = idc.getKey();
		    if( filter )
			key = EncUtil.filterHTML(key);
		    sb.append("<TR>\n<TD valign=\"top\"><B>" + key + "</B></TD>\n<TD>" +
			      doEncode(idc.getValue()) + "</TD>\n</TR>\n");
		}
		idc.destroy();
	    }

	    sb.append("</TABLE>\n");
	    return sb.toString();
	} else if (val instanceof byte[]) {
	    return doEncode(EncUtil.getFileString(((byte[])val)));
	} else if (val instanceof Object[][]) { // this is before Object[]
	    return doEncode((Object[][])val);
	} else if (val instanceof Object[]) {
	    return doEncode((Object[])val, false);
	} else if (val instanceof List) {
	    List v = (List)val;
	    Object[] o = new Object[v.size()];
	    v.copyInto(o);
	    return doEncode(o, false);
	} else if (val instanceof Vector) {
	    Vector v = (Vector)val;
	    Object[] o = new Object[v.size()];
	    v.copyInto(o);
	    return doEncode(o, false);
	} else if (val instanceof Table) {
	    return doEncode((Table)val);
	}
	else if ( val instanceof Date )
	{
	    return doEncode( (Date)val );
	}
	else {
	    return filter ? EncUtil.filterHTML(val.toString()) : val.toString();
	}
    }


    /**
     * With embed false, each element gets its own row, giving a one-column table. With embed true,
     * only the cells are written, so Table and Object[][] can wrap one array as a single row.
     */
    public void doEncode(Object[] val, boolean embed, OutputStream os)
	throws IOException {
	if (!embed) {
	    os.write(getBytes("\n<TABLE>\n"));
	}

	if (val != null) {
	    for (int i = 0; i < val.length; i++) {
		if (!embed) {
		    os.write(getBytes("<TR>"));
		}
		os.write(getBytes("\n<TD>"));
		doEncode(val[i], os);
		os.write(getBytes("</TD>\n"));
		if (!embed) {
		    os.write(getBytes("</TR>\n"));
		}
	    }
	}

	if (!embed) {
	    os.write(getBytes("</TABLE>\n"));
	}
    }

    public String doEncode(Object[] val, boolean embed)
	{
	StringBuffer sb = new StringBuffer();
	if (!embed) {
	    sb.append("\n<TABLE>\n");
	}

	if (val != null) {
	    for (int i = 0; i < val.length; i++) {
		if (!embed) {
		    sb.append("<TR>");
		}
		sb.append("\n<TD>" + doEncode(val[i]) + "</TD>\n");
		if (!embed) {
		    sb.append("</TR>\n");
		}
	    }
	}

	if (!embed) {
	    sb.append("</TABLE>\n");
	}

	return sb.toString();
    }

    /**
     * Writes a header row from cols, then each row's Object[] as embedded cells; when cols is
     * null, nothing at all is written, not even an empty table.
     */
    public void doEncode(Table val, OutputStream os)
	throws IOException {
	String cols[] = val.cols;
	if ( cols == null ) {
	    return;
	}
	StringBuffer sb = new StringBuffer("\n<TABLE bgcolor=#dddddd border=1>\n<TR>\n");

	for (int i = 0; i < cols.length; i++) {
	    sb.append("<TH>" + cols[i] + "</TH>\n");
	}
	sb.append("</TR>\n");
	os.write(getBytes(sb.toString()));

	for (int i = 0; i < val.getRowCount(); i++) {
	    os.write(getBytes("<TR>"));
	    doEncode((Object[])val.rows.elementAt(i), true, os);
	    os.write(getBytes("</TR>\n"));
	}
	os.write(getBytes("</TABLE>\n"));
    }

    public String doEncode(Table val)
	{
	StringBuffer sb = new StringBuffer("<TABLE bgcolor=#dddddd border=1>\n<TR>\n");
	String       cols[] = val.cols;
	if ( cols == null ) return "";

	for (int i = 0; i < cols.length; i++) {
	    sb.append("<TH>" + cols[i] + "</TH>\n");
	}
	sb.append("</TR>\n");

	for (int i = 0; i < val.getRowCount(); i++) {
	    sb.append("<TR>" + doEncode((Object[])val.rows.elementAt(i), true) + "</TR>\n");
	}
	sb.append("</TABLE>\n");
	return sb.toString();
    }

    /**
     * Formats with the watt.server.dateStampFmt property, or Trace.DEFAULT_DATE_FORMAT when it is
     * unset, in the current session's locale or in the default locale when there is no session. A
     * new formatter is built on each call.
     */
    public void doEncode(Date val, OutputStream os)
	throws IOException
    {
	String gDateFormat = System.getProperty( "watt.server.dateStampFmt", Trace.DEFAULT_DATE_FORMAT );
	Locale  locale;		
	Session sess = InvokeState.getCurrentSession();

	locale = null;
	if ( sess != null )
	{
	    locale = sess.getLocale();
	}

	SimpleDateFormat formatter;
	if ( locale != null )
	{
	    formatter = new SimpleDateFormat( gDateFormat, locale );
	}
	else
	{
	    formatter = new SimpleDateFormat( gDateFormat );
	}
	
	os.write( getBytes( formatter.format( val ) ) );
    }

    public String doEncode( Date val )
    {
	String gDateFormat = System.getProperty( "watt.server.dateStampFmt", Trace.DEFAULT_DATE_FORMAT );
	Locale  locale;		
	Session sess = InvokeState.getCurrentSession();

	locale = null;
	if ( sess != null )
	{
	    locale = sess.getLocale();
	}

	SimpleDateFormat formatter;
	if ( locale != null )
	{
	    formatter = new SimpleDateFormat( gDateFormat, locale );
	}
	else
	{
	    formatter = new SimpleDateFormat( gDateFormat );
	}
	
	return formatter.format( val );
    }

    /**
     * Each inner array becomes one row of cells; a null inner array yields an empty row.
     */
    public void doEncode(Object[][] val, OutputStream os)
	throws IOException {
	os.write(getBytes("\n<TABLE>\n"));
	for (int i = 0; i < val.length; i++) {
	    os.write(getBytes("<TR>"));
	    doEncode(val[i], true, os);
	    os.write(getBytes("</TR>\n"));
	}
	os.write(getBytes("</TABLE>\n"));
    }

    public String doEncode(Object[][] val)
    {
	StringBuffer sb = new StringBuffer("\n<TABLE>\n");
	for (int i = 0; i < val.length; i++) {
	    sb.append("<TR>" + doEncode(val[i], true) + "</TR>\n");
	}
	sb.append("</TABLE>\n");
	return sb.toString();
    }

    /**
     * Reads the whole stream into memory and keeps the raw bytes in gBuffer for getDataBytes
     * before decoding them with enc or the net encoding.
     */
    private String getData(InputStream in, String enc)
	    throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
        Streams.pipe(in, out);
	gBuffer = out.toByteArray();
	return enc == null
		? new String(gBuffer, EncUtil.getNetEncoding())
		: new String(gBuffer, enc);
    }

    byte[] gBuffer;	// raw bytes of the last decoded form data

    // returns the raw form data bytes read by the last decode
    public byte[] getDataBytes(){
	return gBuffer;
    }

    /**
     * Without unicodeOut, EncUtil.getNetBytes does the conversion. With it, each char becomes two
     * bytes, high byte first. Example: 'A' (0x0041) gives 0x00 0x41. Surrogate pairs pass through
     * as two separate code units.
     */
    private byte[] getBytes( String s )
	throws IOException
	{
	if( !unicodeOut )
	    return EncUtil.getNetBytes(s);

	int  i=0, j=0;
	int  len = s.length();
	byte[] ba = new byte[len<<1];
	while( i<len ) {
	    char  c = s.charAt(i++);
	    ba[j++] = (byte)((c>>8) & 0xff);
	    ba[j++] = (byte)(c & 0xff);
	}
	return ba;
    }

    /**
     * Through getBytes with unicodeOut this becomes the bytes FE FF, written at the start of each
     * encoded document.
     */
    private static final String BOM = "\uFEFF";
}
