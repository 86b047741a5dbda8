/*
 * Supplies the English bundle by inheriting the base message table unchanged.
 */
package com.wm.app.b2b.broker.resources;

public class ConverterExceptionBundle_en extends ConverterExceptionBundle {
}
