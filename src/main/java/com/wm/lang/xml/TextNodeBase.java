package com.wm.lang.xml;

import org.w3c.dom.DOMException;

/**
 * Character data of the tree: the text, CDATA and comment nodes.
 */
public abstract class TextNodeBase extends Node implements org.w3c.dom.CharacterData
{
    /**
     * Never null: the constructor and setData turn null into the empty string.
     */
    protected String data;

    protected TextNodeBase(Document owner, String data)
    {
        super(owner);
        this.data = data == null ? "" : data;
    }

    public String getData() throws DOMException
    {
        return data;
    }

    public void setData(String data) throws DOMException
    {
        this.data = data == null ? "" : data;
    }

    public int getLength()
    {
        return data.length();
    }

    /**
     * A count past the end is clipped. For example, "abc" at offset 1 with count 10 gives "bc".
     */
    public String substringData(int offset, int count) throws DOMException
    {
        checkOffset(offset);
        return data.substring(offset, Math.min(data.length(), offset + count));
    }

    public void appendData(String arg) throws DOMException
    {
        data = data + (arg == null ? "" : arg);
    }

    public void insertData(int offset, String arg) throws DOMException
    {
        checkOffset(offset);
        data = data.substring(0, offset) + arg + data.substring(offset);
    }

    public void deleteData(int offset, int count) throws DOMException
    {
        checkOffset(offset);
        data = data.substring(0, offset) + data.substring(Math.min(data.length(), offset + count));
    }

    public void replaceData(int offset, int count, String arg) throws DOMException
    {
        // Delete, then insert at the same offset. Both steps check the offset against the current
        // text.
        deleteData(offset, count);
        insertData(offset, arg);
    }

    /**
     * An offset equal to the length is allowed and means the end of the text.
     */
    private void checkOffset(int offset)
    {
        if (offset < 0 || offset > data.length())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Offset out of range");
    }

    public String getNodeValue() throws DOMException
    {
        return data;
    }

    public void setNodeValue(String value) throws DOMException
    {
        setData(value);
    }

    public String getTextContent() throws DOMException
    {
        return data;
    }

    public void setTextContent(String text) throws DOMException
    {
        setData(text);
    }
}
