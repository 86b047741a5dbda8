package com.wm.lang.xml.token;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of an XML document as the tokenizer reads it: a start, end or empty tag with its
 * name and attributes, text, a comment, a CDATA section or a processing instruction.
 */
public class Token
{
    /**
     * Type codes. XMLTreeBuilder switches on these values.
     */
    public static final int START_TAG = 0;
    public static final int TEXT = 1;
    public static final int COMMENT = 2;
    public static final int PI = 3;
    public static final int END_TAG = 4;
    public static final int EMPTY_TAG = 5;
    public static final int CDATA = 6;
    public static final int DOCTYPE = 7;

    /** The local name of a tag, or the target of a processing instruction. */
    public Name localName;
    /** The prefix of a tag's name; null when it has none. */
    public Name prefix;

    private int type;
    private String text;
    /**
     * Names and values are parallel lists: index i of one belongs to index i of the other.
     */
    private final List<String> attrNames = new ArrayList<String>();
    private final List<String> attrValues = new ArrayList<String>();

    public Token(int type)
    {
        this.type = type;
    }

    /** A tag token for a qualified name <code>prefix:local</code> or <code>local</code>. */
    public static Token tag(int type, String qname)
    {
        Token t = new Token(type);
        t.setQName(qname);
        return t;
    }

    /**
     * Text tokens get no name; localName and prefix stay null.
     */
    public static Token text(int type, String text)
    {
        Token t = new Token(type);
        t.text = text;
        return t;
    }

    public void setQName(String qname)
    {
        // Only a colon after the first character splits the name. ":a" has no prefix, and "a:b:c"
        // has prefix "a" and local name "b:c".
        int colon = qname == null ? -1 : qname.indexOf(':');
        if (colon > 0) {
            prefix = Name.create(qname.substring(0, colon));
            localName = Name.create(qname.substring(colon + 1));
        } else {
            prefix = null;
            localName = qname == null ? null : Name.create(qname);
        }
    }

    public String getQName()
    {
        // Null when the token has no name, as with text tokens.
        if (localName == null)
            return null;
        return prefix == null ? localName.toString() : prefix + ":" + localName;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void addAttribute(String qname, String value)
    {
        attrNames.add(qname);
        attrValues.add(value);
    }

    public int getAttributeCount()
    {
        return attrNames.size();
    }

    public String getAttributeName(int i)
    {
        return attrNames.get(i);
    }

    public String getAttributeValue(int i)
    {
        return attrValues.get(i);
    }

    public String toString()
    {
        switch (type) {
        case START_TAG: return "<" + getQName() + ">";
        case END_TAG: return "</" + getQName() + ">";
        case EMPTY_TAG: return "<" + getQName() + "/>";
        // Other types show their text, or "null" when there is none.
        default: return String.valueOf(text);
        }
    }
}
