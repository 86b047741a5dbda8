package com.zallador.lang;

/**
 * A function object: invoke maps an argument to a result.
 */
public interface Closure<A, R>
{
    /**
     * The result may be null; CollectionExt.find counts only TRUE as a match.
     */
    public R invoke(A arg);
}
