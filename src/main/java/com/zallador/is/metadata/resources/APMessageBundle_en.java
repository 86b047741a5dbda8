/*
 * English locale variant that inherits all messages from APMessageBundle unchanged.
 */
package com.zallador.is.metadata.resources;

public class APMessageBundle_en extends APMessageBundle
{

}
