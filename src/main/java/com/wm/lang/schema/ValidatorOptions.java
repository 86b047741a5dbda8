package com.wm.lang.schema;

/**
 * How a validation runs: the most errors to report (-1 for all), whether string content is
 * checked against content types, and whether the result lists every error in detail.
 */
public class ValidatorOptions implements Cloneable
{
    /**
     * -1 reports every error.
     */
    private int maximumErrors = -1;
    private boolean ignoreContent;
    private boolean verbose;

    public int getMaximumErrors()
    {
        return maximumErrors;
    }

    public void setMaximumErrors(int max)
    {
        maximumErrors = max;
    }

    public boolean isIgnoreContent()
    {
        return ignoreContent;
    }

    public void setIgnoreContent(boolean b)
    {
        ignoreContent = b;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public void setVerbose(boolean b)
    {
        verbose = b;
    }

    /**
     * A field-by-field copy. Validator keeps its own, so later changes on either side stay apart.
     */
    public ValidatorOptions copy()
    {
        ValidatorOptions o = new ValidatorOptions();
        o.maximumErrors = maximumErrors;
        o.ignoreContent = ignoreContent;
        o.verbose = verbose;
        return o;
    }
}
