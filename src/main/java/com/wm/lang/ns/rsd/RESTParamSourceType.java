package com.wm.lang.ns.rsd;

/**
 * Where a REST parameter comes from in the request.
 */
public enum RESTParamSourceType
{
    /**
     * create upper-cases the stored name before valueOf.
     */
    QUERY, HEADER, PATH, FORMDATA, BODY
}
