/*
 * English locale variant that inherits every code and template unchanged.
 */
package com.wm.app.b2b.services.resources;

public class ServiceAllExceptionBundle_en extends ServiceAllExceptionBundle
{
}
