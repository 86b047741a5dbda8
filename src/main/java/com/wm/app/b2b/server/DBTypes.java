/*
 * Maps SQL type names to java.sql.Types codes through one Hashtable filled once when the class
 * loads and never changed afterwards. Lookups work by name (case-insensitive) or by code, and both
 * list methods follow the Hashtable's enumeration order rather than the order in which entries
 * were added.
 */
package com.wm.app.b2b.server;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides access to a mapping of common DB data type names and their codes
 * as defined by java.sql.Types
 */

public class DBTypes
{
    private static Hashtable types = null;

    static {
        types = new Hashtable();

        types.put("BIT",new Integer(Types.BIT));
        types.put("TINYINT",new Integer(Types.TINYINT));
        types.put("SMALLINT",new Integer(Types.SMALLINT));
        types.put("INTEGER",new Integer(Types.INTEGER));
        // INT, DEC and CHARACTER are aliases that share a code with INTEGER, DECIMAL and CHAR, so
        // one code can have more than one name.
        types.put("INT",new Integer(Types.INTEGER));
        types.put("BIGINT",new Integer(Types.BIGINT));
        types.put("FLOAT",new Integer(Types.FLOAT));
        types.put("REAL",new Integer(Types.REAL));
        types.put("DOUBLE",new Integer(Types.DOUBLE));
        types.put("NUMERIC",new Integer(Types.NUMERIC));
        types.put("DEC",new Integer(Types.DECIMAL));
        types.put("DECIMAL",new Integer(Types.DECIMAL));
        types.put("CHAR",new Integer(Types.CHAR));
        types.put("CHARACTER",new Integer(Types.CHAR));
        types.put("VARCHAR",new Integer(Types.VARCHAR));
        types.put("LONGVARCHAR",new Integer(Types.LONGVARCHAR));
        types.put("DATE",new Integer(Types.DATE));
        types.put("TIME",new Integer(Types.TIME));
        types.put("TIMESTAMP",new Integer(Types.TIMESTAMP));
        types.put("BINARY",new Integer(Types.BINARY));
        types.put("VARBINARY",new Integer(Types.VARBINARY));
        types.put("LONGVARBINARY",new Integer(Types.LONGVARBINARY));
        types.put("NULL",new Integer(Types.NULL));
        types.put("OTHER",new Integer(Types.OTHER));
    }

    public static int codeForName(String name)
    {
        // A null or unknown name returns Types.NULL, the same result as the name "NULL", so
        // callers cannot tell these cases apart.
        if (name == null)
            return Types.NULL;

        // Upper-casing lets "varchar" match the VARCHAR key.
        Integer i = (Integer) types.get(name.toUpperCase());

        if (i == null)
            return Types.NULL;

        return i.intValue();
    }

    public static String nameForCode(int code)
    {
        String name;
        Enumeration n = types.keys();

        // Linear scan over the keys; for an aliased code such as Types.INTEGER, whether INT or
        // INTEGER is returned depends on enumeration order, and a code with no entry returns null.
        while (n.hasMoreElements()) { 
            name = (String) n.nextElement();
            Integer i = (Integer) types.get(name);
            if (i.intValue() == code)
               return name;
        }
        return null;
    }

    public static String[] nameList()
    {
        String r[] = new String[types.size()];
        int count = 0;

        Enumeration e = types.keys();
        while (e.hasMoreElements()) 
            r[count++] = (String) e.nextElement();

        return r;
    }

    public static int[] codeList()
    {
        String name;
        // The codes come out in key enumeration order, so aliased codes appear more than once, for
        // example DECIMAL twice.
        int r[] = new int[types.size()];
        int count = 0;

        Enumeration e = types.keys();
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            Integer i = (Integer) types.get(name);
            r[count++] = i.intValue();
        }

        return r;
    }
}
