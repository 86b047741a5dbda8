/*
 * Empty English-locale bundle that inherits every key and text from TranBundle.
 */
package com.wm.app.b2b.server.jca.transactions.resources;

public class TranBundle_en extends TranBundle
{
}
