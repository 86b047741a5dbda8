package com.wm.util;

import java.io.Serializable;
import java.util.Vector;

/**
 * A table of rows under named columns, e.g. a SQL result set; each row is an Object[] with one
 * value per column.
 */
public class Table implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String[] cols;
    public Vector rows = new Vector();

    public Table(String[] cols)
    {
        this.cols = cols;
    }

    public void addRow(Object[] row)
    {
        rows.addElement(row);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return cols == null ? 0 : cols.length;
    }
}
