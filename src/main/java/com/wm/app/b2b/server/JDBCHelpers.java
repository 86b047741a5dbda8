/*
 * Describes stored procedure parameters, builds JDBC call strings, binds values and reads results.
 * Parameter lists come either from driver metadata rows or from configured Values records, and
 * both become Arg arrays. getCallSql turns an Arg array into a JDBC escape call and setParameter
 * binds each value with a conversion chosen by its SQL type. resultSetToTable copies rows into a
 * Table. The last three methods scan SQL text for '?' placeholders outside single quotes, to count
 * them, mark them with HTML tags, or replace them with quoted values. getCallSql reads only
 * args[0] to detect a return value, so any return Arg must come first.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.util.Table;
import com.wm.util.Values;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

public class JDBCHelpers {

    /**
     * One procedure parameter, holding its name, a java.sql.Types code and direction flags. An
     * inout parameter has both isIn and isOut set, and a return value has both isReturn and isOut
     * set.
     */
    public static class Arg
	{
		public String name		= null;
		public int    sqlType	= DBTypes.codeForName("OTHER");
		public boolean isReturn	= false;
		public boolean isIn		= false;
		public boolean isOut	= false;

		
		public Arg() {}

		
		/**
		 * A missing direction means in, and matching ignores case. "out" gives out only and
		 * "inout" gives both flags. Any value starting with "return" renames the parameter to
		 * RETURN_VALUE. Any other string leaves a plain in parameter.
		 */
		public Arg(Values v)
		{
			name = v.getNonEmptyString("name");
			sqlType = DBTypes.codeForName(v.getNonEmptyString("sqlType"));
			
			isIn = true;
			isReturn = false;
			isOut = false;
			String dir = v.getNonEmptyString("direction");
			if (dir == null) dir = "in";
			else dir = dir.toLowerCase();
			if (dir.equals("out"))
			{
				isIn = false;
				isOut = true;
			}
			else if (dir.equals("inout"))
			{
				isOut = true;
			}
			else if (dir.startsWith("return"))
			{
				name = "RETURN_VALUE";
				isIn = false;
				isOut = true;
				isReturn = true;
			}
		}

	/**
	 * Renders the name, a direction label, the DBTypes name and the numeric code in parentheses. A
	 * return Arg prints as out, because the isIn/isOut checks that follow replace the rv label.
	 */
	public String toString()
	{
		StringBuffer rep = new StringBuffer();
		String type = null;
		
		rep.append(name).append(" ");
		if (isReturn) type = "rv";
		if (isIn)
		{
			if (isOut) type = "inout";
			else type = "in";
		}
		else if (isOut)
		{
			type = "out";
		}
		else
		{
			type = "unknown";
		}
		rep.append(type).append(" ");
		rep.append(DBTypes.nameForCode(sqlType));
		rep.append("(").append(sqlType).append(")");

		return rep.toString();
	}
	}


	/**
	 * Reads rows laid out as DatabaseMetaData.getProcedureColumns returns them: column 4 is the
	 * parameter name, 5 its column kind and 6 its java.sql.Types code. Arg order follows row
	 * order. A null proc returns null without touching the set.
	 */
	public static Arg[] getProcedureSig(String proc, ResultSet set)
	throws Exception
	{
		Arg[] args = null;
		
		if (proc != null)
		{
			Vector v = new Vector();
			
			while (set.next())
			{
				Arg arg = new Arg();
				arg.name = set.getString(4);
				int rcode = set.getShort(5);
				// An unknown column kind cannot be bound, so the whole signature is rejected with
				// a ServiceException naming the column and procedure.
				if (rcode == DatabaseMetaData.procedureColumnUnknown)
				{
					Object[] subs = { arg.name, proc };
					throw new ServiceException(
						  ServiceExceptionBundle.class
						, ServiceExceptionBundle.JDBCHELPER_UNKNOWN_RETURN_TYPE
						, ""
						, subs
					);
				}
				arg.isReturn = (rcode == DatabaseMetaData.procedureColumnReturn);
				arg.isIn = (rcode == DatabaseMetaData.procedureColumnIn) || (rcode == DatabaseMetaData.procedureColumnInOut);
				arg.isOut = (rcode == DatabaseMetaData.procedureColumnOut) || (rcode == DatabaseMetaData.procedureColumnInOut);
				
				if (arg.isReturn)
				{
					// The metadata does not flag a return column as out, so it is forced to out
					// here so the value can be read back like an out parameter.
					arg.name = "RETURN_VALUE";
					arg.isOut = true;
				}
				arg.sqlType = set.getShort(6);
				
				// result set columns are neither in, out nor return values and are skipped
				if (arg.isReturn || arg.isIn || arg.isOut) v.addElement(arg);
			}
			
			args = new Arg[v.size()];
			v.copyInto(args);
		}
		
		return args;
	}


	/**
	 * Builds one Arg per record, in input order, through the Values constructor. A null array
	 * gives null, matching the metadata version's no-signature result.
	 */
	public static Arg[] getProcedureSig(String proc, Values[] sig)
	throws Exception
	{
		if (sig == null) return null;

		Arg[] argList = new Arg[sig.length];
		for (int i=0; i<sig.length; i++)
		{
			argList[i] = new Arg(sig[i]);
		}
		return argList;
	}


    public static void printProcedureSig(String proc, Arg[] sig)
    {
		// Writes only when a debug stream is set on JDBCConnection, and goes through
		// DriverManager.println.
		if (JDBCConnection.gDebugStream == null) return;

        if (sig == null)
        {
            DriverManager.println("No sig available for SP " + proc);
        }
        else
        {
            DriverManager.println("Sig for SP " + proc);
            for (int i=0; i<sig.length; i++)
            {
                DriverManager.println("\t" + sig[i].toString());
            }
        }
    }


	/**
	 * Example: with args [return, in, out] the return slot is emitted before call and the loop
	 * adds one "?," for index 1, giving "{ ? = call p (?,?)}". No args gives "{call p}", and a
	 * lone return value gives "{ ? = call p}".
	 */
	public static String getCallSql(String proc, Arg[] args)
	{
		int argCount = (args != null) ? args.length : 0;
		boolean rv = (argCount > 0) ? args[0].isReturn : false;
		StringBuffer sql = new StringBuffer();
		
		sql.append("{");

		if (rv) sql.append(" ? = ");
		
		sql.append("call ");
		sql.append(proc);
		
		// a lone return value needs no argument list
		if (!((argCount == 1) && rv))
		{
            if (argCount > 0)
            {
                sql.append(" (");
                int start = (rv) ? 1 : 0;
                for (int i=start; i<argCount-1; i++)
                {
                    sql.append("?,");
                }
                sql.append("?)");
            }
		}
		
		sql.append("}");
		
		return sql.toString();
	}
	
	
	/**
	 * A null result set returns null. Columns are named by their label, not their column name.
	 */
	public static Table resultSetToTable(ResultSet rs)
	throws SQLException
	{
		Table table = null;
		
		if (rs != null)
		{
			String[] colnames = null;
			String[] coltypes = null;
			ResultSetMetaData md = rs.getMetaData();
			int numCols = md.getColumnCount();
			if (numCols > 0)
			{
				colnames = new String[numCols];
				coltypes = new String[numCols];
				for (int i=0; i<numCols; i++)
				{
					colnames[i] = md.getColumnLabel(i+1);
					coltypes[i] = md.getColumnTypeName(i+1);
				}
			}
            // Two-digit month, day and year, then a 12-hour time with an AM/PM marker and the
            // zone, all in the JVM default zone.
            SimpleDateFormat dateMask = new SimpleDateFormat("MM/dd/yy hh:mm a z");
            TimeZone defaultTZ = TimeZone.getDefault();
            dateMask.setTimeZone(defaultTZ);
			table = new Table(colnames);
			
			Object[] row = null;
			while (rs.next())
			{
				row = new Object[numCols];
				for (int i=0; i<colnames.length; i++)
				{
					// Only a column whose type name is exactly "TIMESTAMPT" is formatted through
					// the mask. Every other column is read with getString, so the Table holds only
					// Strings or nulls.
					if (coltypes[i].equals("TIMESTAMPT")) {
						Timestamp ts = rs.getTimestamp(i+1);
						row[i] = (ts != null) ? dateMask.format(ts) : null;
					}
					else
						row[i] = rs.getString(i+1);
				}
				table.addRow(row);
			}
		}
		
		return table;
	}


	/**
	 * A null value or a zero sqlType binds SQL NULL with that type. Otherwise a value already of
	 * the matching Java type uses the typed setter and Strings are parsed. Anything else goes to
	 * setObject for the driver to convert.
	 */
	public static void setParameter(PreparedStatement stmt, int argIndex, Object value, int sqlType)
	throws SQLException
	{
		if ((value != null) && (sqlType != 0))
		{
			switch (sqlType)
			{
				case Types.BIGINT:
				{
					if (value instanceof Number)
					{
						stmt.setLong(argIndex, ((Number)value).longValue());
					}
					else if (value instanceof String)
					{
						// An unparsable numeric String binds NULL instead of failing the
						// statement; the same holds for the INTEGER, SMALLINT, TINYINT, REAL and
						// DOUBLE/FLOAT cases.
						try { stmt.setLong(argIndex, Long.parseLong((String)value)); }
						catch (NumberFormatException e) { stmt.setNull(argIndex, sqlType); }
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}

				case Types.DATE:
				{
					if (value instanceof java.sql.Date)
					{
						stmt.setDate(argIndex, (java.sql.Date)value);
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}

				case Types.DECIMAL:
				case Types.NUMERIC:
				{
					if (value instanceof String)
					{
						// Unlike the integer cases, an unparsable String here throws
						// NumberFormatException to the caller.
						BigDecimal bd = new BigDecimal((String)value);
						stmt.setBigDecimal(argIndex, bd);
					}
					else if (value instanceof BigDecimal)
					{
						stmt.setBigDecimal(argIndex, (BigDecimal)value);
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}

				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				{
					if (value instanceof byte[])
					{
						stmt.setBytes(argIndex, (byte[])value);
					}
					else if (value instanceof String)
					{
						// getBytes uses the platform default charset, so the stored bytes depend
						// on the JVM.
						stmt.setBytes(argIndex, ((String)value).getBytes());
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
				case Types.CHAR:
				{
					if (value instanceof String)
					{
						stmt.setString(argIndex, (String)value);
					}
					else if (value instanceof char[])
					{
						char[] cval = (char[])value;
						stmt.setString(argIndex, new String(cval));
					}
					else if (value instanceof byte[])
					{
						byte[] bval = (byte[])value;
						stmt.setString(argIndex, new String(bval));
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.INTEGER:
				{
					if (value instanceof Number)
					{
						stmt.setInt(argIndex, ((Number)value).intValue());
					}
					else if (value instanceof String)
					{
						try { stmt.setInt(argIndex, Integer.parseInt((String)value)); }
						catch (NumberFormatException e) { stmt.setNull(argIndex, sqlType); }
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.SMALLINT:
				{
					if (value instanceof Number)
					{
						// shortValue narrows by keeping the low 16 bits, so an Integer 70000 binds
						// 4464. A String "70000" instead fails to parse and binds NULL.
						stmt.setShort(argIndex, ((Number)value).shortValue());
					}
					else if (value instanceof String)
					{
						try { stmt.setShort(argIndex, Short.parseShort((String)value)); }
						catch (NumberFormatException e) { stmt.setNull(argIndex, sqlType); }
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.TINYINT:
				{
					if (value instanceof Number)
					{
						stmt.setByte(argIndex, ((Number)value).byteValue());
					}
					else if (value instanceof String)
					{
						try { stmt.setByte(argIndex, Byte.parseByte((String)value)); }
						catch (NumberFormatException e) { stmt.setNull(argIndex, sqlType); }
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.BIT:
				{
					if (value instanceof Boolean)
					{
						stmt.setBoolean(argIndex, (Boolean)value);
					}
					else if (value instanceof String)
					{
						// Boolean.valueOf is true only for "true" in any case, so "1" or "yes"
						// binds false.
						Boolean b = Boolean.valueOf((String)value);
						stmt.setBoolean(argIndex, b.booleanValue());
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.TIMESTAMP:
				{
					if (value instanceof Timestamp)
					{
						stmt.setTimestamp(argIndex, (Timestamp)value);
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.TIME:
				{
					if (value instanceof Time)
					{
						stmt.setTime(argIndex, (Time)value);
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.REAL:
				{
					if (value instanceof Number)
					{
						stmt.setFloat(argIndex, ((Number)value).floatValue());
					}
					else if (value instanceof String)
					{
						try
						{
							Float f = Float.valueOf((String)value);
							stmt.setFloat(argIndex, f.floatValue());
						}
						catch (NumberFormatException e) { stmt.setNull(argIndex, sqlType); }
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				case Types.DOUBLE:
				case Types.FLOAT:
				{
					if (value instanceof Number)
					{
						stmt.setDouble(argIndex, ((Number)value).doubleValue());
					}
					else if (value instanceof String)
					{
						try
						{
							Double d = Double.valueOf((String)value);
							stmt.setDouble(argIndex, d.doubleValue());
						}
						catch (NumberFormatException e) { stmt.setNull(argIndex, sqlType); }
					}
					else
					{
						stmt.setObject(argIndex, value);
					}
					break;
				}
				
				// And this defaults everything else to their Object method equivalent
				default:
					stmt.setObject(argIndex, value);
			}
		}
		else
		{
			stmt.setNull(argIndex, sqlType);
		}
	}


	/**
	 * Each single quote flips the quoted state, so a doubled '' inside a literal flips twice and
	 * leaves it unchanged. For example, "select ? from t where a='?'" counts 1. Double quotes and
	 * comments are not treated specially.
	 */
	public static int countParameters(String sql)
	{
		int paramCount = 0;
		boolean inQuote = false;

		if (sql != null)
		{
			for (int i=0; i<sql.length(); i++)
			{
				switch (sql.charAt(i))
				{
					case '\'':
						inQuote = !inQuote;
						break;
					case '?':
						if (!inQuote) paramCount += 1;
						break;
				}
			}
		}

		return paramCount;
	}
	
	/**
	 * Rebuilds the buffer in place and wraps each counted placeholder in HTML bold and underline
	 * tags. The returned count uses the same quote rule as countParameters.
	 */
	public static int countAndHighlightParameters(StringBuffer sqlbuf)
	{
		if (sqlbuf == null) return 0;
		
		int paramCount = 0;
		String sql = sqlbuf.toString();
		boolean inQuote = false;
		sqlbuf.setLength(0);

		for (int i=0; i<sql.length(); i++)
		{
			char c = sql.charAt(i);
			switch (c)
			{
				// Falls through to default so the quote character itself is still copied.
				case '\'':
					inQuote = !inQuote;
				default:
					sqlbuf.append(c);
					break;
				case '?':
					if (!inQuote)
					{
						sqlbuf.append("<B><U>?</U></B>");
						paramCount += 1;
					}
					else sqlbuf.append("?");
					break;
			}
		}

		return paramCount;
	}
	
	/**
	 * Replaces each unquoted '?' in order with the next value's string form wrapped in single
	 * quotes. A null element becomes 'null', and extra values are ignored.
	 */
	public static void replaceParameters(StringBuffer sqlbuf, Object[] paramValues)
	throws SQLException
	{
		if (sqlbuf == null) return;
		
		int paramCount = 0;
		String sql = sqlbuf.toString();
		boolean inQuote = false;
		sqlbuf.setLength(0);

		for (int i=0; i<sql.length(); i++)
		{
			char c = sql.charAt(i);
			switch (c)
			{
				case '\'':
					inQuote = !inQuote;
				default:
					sqlbuf.append(c);
					break;
				case '?':
					if (!inQuote)
					{
						// Equivalent to paramCount < paramValues.length. When values run out, the
						// exception leaves the buffer holding only the text rebuilt so far,
						// because it was cleared before the scan.
						if ((paramValues != null) && (paramCount <= paramValues.length-1))
						{
							sqlbuf.append("'");
							sqlbuf.append(paramValues[paramCount++]);
							sqlbuf.append("'");
						}
						else
						{
							throw new SQLException("Not enough arguments supplied to fill in paramters.");
						}
					}
					else sqlbuf.append("?");
					break;
			}
		}
	}
}
