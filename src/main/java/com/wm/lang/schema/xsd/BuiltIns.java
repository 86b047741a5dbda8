package com.wm.lang.schema.xsd;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.W3CKeys;
import com.wm.util.QName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The built-in simple types of XML Schema, each with the check of its lexical space.
 */
public class BuiltIns implements W3CKeys
{
    /** The lexical check of one built-in type. */
    public interface Checker extends java.io.Serializable
    {
        boolean isValid(String value);
    }

    /**
     * A single shared instance, built when the class loads. Its map is filled only in the
     * constructor.
     */
    private static final BuiltIns current = new BuiltIns();

    private final Map<String, SimpleType> types = new HashMap<String, SimpleType>();

    public static BuiltIns current()
    {
        return current;
    }

    private BuiltIns()
    {
        // Types whose lexical space is not checked accept any string.
        Checker any = new Checker() { public boolean isValid(String v) { return true; } };
        add("string", any);
        add("anySimpleType", any);
        // No trimming here: any CR, LF or tab fails.
        add("normalizedString", new Checker() { public boolean isValid(String v) { return v.indexOf('\r') < 0 && v.indexOf('\n') < 0 && v.indexOf('\t') < 0; } });
        // For example, "a b" passes, while " a", "a  b" and "a\tb" fail.
        add("token", new Checker() { public boolean isValid(String v) { return v.equals(v.trim()) && v.indexOf("  ") < 0 && v.indexOf('\n') < 0 && v.indexOf('\t') < 0 && v.indexOf('\r') < 0; } });
        // Regex checks trim the value first, so " true " passes.
        add("boolean", regex("true|false|1|0"));
        // "1.", ".5" and "+3" pass; "." and "1e3" fail.
        add("decimal", regex("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)"));
        // BigDecimal accepts exponents, so "1e3" passes. The range is not checked, so "1e400"
        // passes for float as well.
        add("float", floating());
        add("double", floating());
        add("integer", range(null, null));
        // Bounds are decimal strings compared as BigInteger, so limits beyond long, such as
        // unsignedLong's, hold exactly.
        add("long", range("-9223372036854775808", "9223372036854775807"));
        add("int", range("-2147483648", "2147483647"));
        add("short", range("-32768", "32767"));
        add("byte", range("-128", "127"));
        add("nonNegativeInteger", range("0", null));
        add("positiveInteger", range("1", null));
        add("nonPositiveInteger", range(null, "0"));
        add("negativeInteger", range(null, "-1"));
        add("unsignedLong", range("0", "18446744073709551615"));
        add("unsignedInt", range("0", "4294967295"));
        add("unsignedShort", range("0", "65535"));
        add("unsignedByte", range("0", "255"));
        // Date checks look only at shape; month and day values are not range-checked.
        add("date", regex("-?\\d{4,}-\\d{2}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?"));
        add("dateTime", regex("-?\\d{4,}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?"));
        add("time", regex("\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?"));
        add("timeInstant", regex("-?\\d{4,}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?"));
        add("recurringDuration", any);
        // The lookaheads need a number after "P" and after "T". "P" and "PT" fail, while "P1D" and
        // "PT1H" pass.
        add("duration", regex("-?P(?=\\d|T)(\\d+Y)?(\\d+M)?(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?"));
        add("gYear", regex("-?\\d{4,}(Z|[+-]\\d{2}:\\d{2})?"));
        add("gYearMonth", regex("-?\\d{4,}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?"));
        add("gMonth", regex("--\\d{2}(--)?(Z|[+-]\\d{2}:\\d{2})?"));
        add("gMonthDay", regex("--\\d{2}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?"));
        add("gDay", regex("---\\d{2}(Z|[+-]\\d{2}:\\d{2})?"));
        // Needs an even number of hex digits; "" passes.
        add("hexBinary", regex("([0-9a-fA-F]{2})*"));
        add("base64Binary", regex("[A-Za-z0-9+/=\\s]*"));
        add("anyURI", any);
        add("QName", regex("([\\p{L}_][\\w.\\-]*:)?[\\p{L}_][\\w.\\-]*"));
        add("NOTATION", any);
        add("Name", regex("[\\p{L}_:][\\w.:\\-]*"));
        add("NCName", regex("[\\p{L}_][\\w.\\-]*"));
        add("ID", regex("[\\p{L}_][\\w.\\-]*"));
        add("IDREF", regex("[\\p{L}_][\\w.\\-]*"));
        add("IDREFS", regex("[\\p{L}_][\\w.\\-]*(\\s+[\\p{L}_][\\w.\\-]*)*"));
        add("ENTITY", regex("[\\p{L}_][\\w.\\-]*"));
        add("ENTITIES", regex("[\\p{L}_][\\w.\\-]*(\\s+[\\p{L}_][\\w.\\-]*)*"));
        add("NMTOKEN", regex("[\\w.:\\-]+"));
        add("NMTOKENS", regex("[\\w.:\\-]+(\\s+[\\w.:\\-]+)*"));
        add("language", regex("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*"));
    }

    private void add(String local, Checker c)
    {
        types.put(local, new SimpleType(QName.create(XSD_NS, local), c));
    }

    private static Checker regex(String re)
    {
        final Pattern p = Pattern.compile(re);
        return new Checker() {
            public boolean isValid(String v) { return p.matcher(v.trim()).matches(); }
        };
    }

    private static Checker floating()
    {
        return new Checker() {
            public boolean isValid(String v) {
                String s = v.trim();
                if (s.equals("INF") || s.equals("-INF") || s.equals("NaN"))
                    return true;
                try {
                    new BigDecimal(s);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
    }

    private static Checker range(final String min, final String max)
    {
        return new Checker() {
            public boolean isValid(String v) {
                try {
                    String s = v.trim();
                    // A leading plus sign is dropped before parsing, so "+5" checks as 5.
                    if (s.startsWith("+"))
                        s = s.substring(1);
                    BigInteger i = new BigInteger(s);
                    if (min != null && i.compareTo(new BigInteger(min)) < 0)
                        return false;
                    if (max != null && i.compareTo(new BigInteger(max)) > 0)
                        return false;
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
    }

    /**
     * The built-in type of this name; names in the older schema namespaces resolve too. Null
     * for any other name.
     */
    public SimpleType get(QName name)
    {
        if (name == null)
            return null;
        String ns = name.getNamespace();
        if (ns != null && !ns.equals(XSD_NS) && !ns.equals(XSD_NS_2000) && !ns.equals(XSD_NS_1999))
            return null;
        return types.get(String.valueOf(name.getLocalName()));
    }
}
