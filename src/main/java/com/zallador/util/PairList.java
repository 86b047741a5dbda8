package com.zallador.util;

import com.webmethods.util.Pair;

import java.util.ArrayList;

/**
 * A list of pairs.
 */
public class PairList<A, B> extends ArrayList<Pair<A, B>>
{
    /**
     * Fixed version id, since ArrayList makes this class serializable.
     */
    private static final long serialVersionUID = 1L;

    public PairList()
    {
        super();
    }
}
