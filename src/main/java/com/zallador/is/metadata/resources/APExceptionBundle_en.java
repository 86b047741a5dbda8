/*
 * English locale variant; it inherits every message from APExceptionBundle unchanged.
 */
package com.zallador.is.metadata.resources;

public class APExceptionBundle_en extends APExceptionBundle
{

}
