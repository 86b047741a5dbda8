/*
 * English locale variant; it inherits every string from APStringsBundle unchanged.
 */
package com.zallador.is.metadata.resources;

public class APStringsBundle_en extends APStringsBundle
{

}
