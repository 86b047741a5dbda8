/*
 * English locale variant of ServicesMessageBundle that adds nothing of its own.
 */
package com.wm.app.b2b.services.resources;

public class ServicesMessageBundle_en extends ServicesMessageBundle
{
}
