package com.wm.util.coder;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Protocol buffers definitions of document types: the proto3 text of a document type (a message
 * per record, strings as string, arrays as repeated fields, objects and tables as bytes) and its
 * check.
 */
public class ProtobufUtil
{
    /**
     * A letter or underscore, then letters, digits or underscores: "a_1" passes, "1a", "a-b" and
     * "" fail.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** True when the name may be a protocol buffers field or message name. */
    public static boolean isValidPbName(String name)
    {
        return name != null && NAME.matcher(name).matches();
    }

    /** True when the record has more than one field of that name. */
    public static boolean isDuplicateField(NSRecord rec, String name)
    {
        if (rec == null || name == null)
            return false;
        int n = 0;
        NSField[] fields = rec.getFields();
        if (fields != null)
            for (int i = 0; i < fields.length; i++)
                if (fields[i] != null && name.equals(fields[i].getName()))
                    n++;
        // One occurrence is not a duplicate; null entries in the field list are skipped.
        return n > 1;
    }

    /** The proto3 definition of the document type, or null for a record without a name. */
    public static String doctypeToProtobuf(NSRecord rec) throws ProtoBufException
    {
        if (rec == null)
            return null;
        // The node name of the qualified name wins over the record's own name.
        String name = rec.getNSName() != null ? rec.getNSName().getNodeName().toString() : rec.getName();
        if (name == null)
            return null;
        StringBuilder sb = new StringBuilder("syntax = \"proto3\";\n\n");
        message(sb, messageName(name), rec, 0, new HashSet<NSRecord>());
        return sb.toString();
    }

    /**
     * Turns any text into a message name: each character other than a letter, digit or underscore
     * becomes '_', and a leading digit or empty result gets a '_' prefix ("my-doc" gives "my_doc",
     * "9x" gives "_9x", "" gives "_").
     */
    private static String messageName(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0)))
            sb.insert(0, '_');
        return sb.toString();
    }

    private static void message(StringBuilder sb, String name, NSRecord rec, int depth, Set<NSRecord> open)
            throws ProtoBufException
    {
        // open holds the records on the current nesting path; meeting one again means it contains
        // itself. It is removed at the end, so the same record may still appear in two sibling
        // fields.
        if (!open.add(rec))
            throw new ProtoBufException("The document type " + name + " is recursive");
        String pad = "  ".repeat(depth);
        sb.append(pad).append("message ").append(name).append(" {\n");
        NSField[] fields = rec.getFields();
        // Field numbers follow field order from 1, skipping null entries, so reordering or
        // inserting fields renumbers every later field.
        int tag = 1;
        if (fields != null)
            for (int i = 0; i < fields.length; i++) {
                NSField f = fields[i];
                if (f == null)
                    continue;
                String fn = f.getName();
                if (!isValidPbName(fn))
                    throw new ProtoBufException("The field name " + fn + " of " + name + " is not valid in protocol buffers");
                if (isDuplicateField(rec, fn))
                    throw new ProtoBufException("The field name " + fn + " appears more than once in " + name);
                String type;
                if (f instanceof NSRecord) {
                    // The nested message is named after the field plus "_T" and is written inside
                    // the parent's braces, before the field line that uses it.
                    type = messageName(fn) + "_T";
                    message(sb, type, (NSRecord) f, depth + 1, open);
                } else if (f.getType() == NSField.FIELD_STRING) {
                    type = "string";
                } else {
                    type = "bytes";
                }
                int dim = f.getDimensions();
                sb.append(pad).append("  ");
                // Arrays become repeated fields; a table is sent as plain bytes, even for a table
                // of records whose message was already written.
                if (dim == NSField.DIM_ARRAY)
                    sb.append("repeated ");
                else if (dim == NSField.DIM_TABLE)
                    type = "bytes";
                sb.append(type).append(' ').append(fn).append(" = ").append(tag++).append(";\n");
            }
        sb.append(pad).append("}\n");
        open.remove(rec);
    }

    /**
     * Checks the definition made for the record: it must be a proto3 text whose messages and
     * fields have valid names and field numbers; a fault raises ProtoBufException.
     */
    public static void compileProto(NSRecord rec, String proto) throws ProtoBufException
    {
        // Only the shape of the text is checked, line by line: the first line is taken as the
        // syntax line and not read again.
        if (proto == null || !proto.trim().startsWith("syntax = \"proto3\";"))
            throw new ProtoBufException("Not a proto3 definition" + (rec == null ? "" : " for " + rec.getName()));
        int depth = 0;
        String[] lines = proto.split("\n");
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i].trim();
            if (l.length() == 0)
                continue;
            if (l.startsWith("message ") && l.endsWith("{")) {
                // Drops "message " (8 characters) and the trailing brace to get the name.
                if (!isValidPbName(l.substring(8, l.length() - 1).trim()))
                    throw new ProtoBufException("Invalid message name in line " + (i + 1) + ": " + l);
                depth++;
            } else if (l.equals("}")) {
                if (--depth < 0)
                    throw new ProtoBufException("Unbalanced braces in line " + (i + 1));
            } else if (!l.matches("(repeated )?[A-Za-z_][A-Za-z0-9_]* [A-Za-z_][A-Za-z0-9_]* = [1-9][0-9]*;")) {
                throw new ProtoBufException("Invalid field in line " + (i + 1) + ": " + l);
            }
        }
        if (depth != 0)
            throw new ProtoBufException("Unbalanced braces");
    }
}
