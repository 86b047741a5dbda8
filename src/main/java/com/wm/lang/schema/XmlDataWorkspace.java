package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a validation keeps its place and its findings: the path of names down to the item
 * being checked, and the errors found so far, each with the path, a code and a message.
 */
public class XmlDataWorkspace
{
    private final List<String> path = new ArrayList<String>();
    private final List<IData> errors = new ArrayList<IData>();
    /**
     * Zero or less means no limit: isFull is then never true.
     */
    private int maxErrors = -1;

    public XmlDataWorkspace()
    {
    }

    public void setMaximumErrors(int max)
    {
        maxErrors = max;
    }

    /** Sets the name at one depth of the path; deeper names are dropped. */
    public void setName(String name, int depth)
    {
        if (depth < 0)
            depth = 0;
        while (path.size() > depth)
            path.remove(path.size() - 1);
        while (path.size() < depth)
            path.add("");
        path.add(name);
    }

    public String getPath()
    {
        StringBuilder sb = new StringBuilder();
        for (String p : path)
            sb.append('/').append(p);
        // An empty path prints as "/", not "".
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /** Records an error at the current path. */
    public void addError(String code, Object message)
    {
        addError(getPath(), code, message);
    }

    public void addError(String pathName, String code, Object message)
    {
        // Once full, further errors are dropped. With a maximum of 3, only the first three are
        // kept.
        if (isFull())
            return;
        IData e = IDataFactory.create();
        IDataCursor c = e.getCursor();
        c.insertAfter("pathName", pathName);
        c.insertAfter("errorCode", code);
        // The message is stored as its toString, or as null.
        c.insertAfter("errorMessage", message == null ? null : message.toString());
        c.destroy();
        errors.add(e);
    }

    /** True when as many errors as the maximum have been found. */
    public boolean isFull()
    {
        return maxErrors > 0 && errors.size() >= maxErrors;
    }

    public boolean isValid()
    {
        return errors.isEmpty();
    }

    public IData[] getErrors()
    {
        return errors.toArray(new IData[errors.size()]);
    }
}
