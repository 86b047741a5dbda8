/*
 * Debug hooks keyed by label strings and set through JVM system properties. A matching label can
 * print a message, dump the stack or stop the JVM.
 */
package com.wm.app.b2b.server.jca.transactions;

public class Instrumentation
{
  private static final String exitLabel  = System.getProperty("watt.instrumentation.exit.label");
  private static final String printLabel = System.getProperty("watt.instrumentation.print.label", "no");

  public static void label(String label)
  {
    if(exitLabel != null && exitLabel.equals(label))
    {
      System.out.println("Instrumentation kill server at label: " + label);
      Thread.dumpStack();
      System.exit(0);
    }
    if(printLabel != null)
    {
      // Any value other than "no" prints the label, and "stack" also dumps the call stack.
      if("no".equals(printLabel)==false)
      {
        System.out.println("Instrumentation print label: " + label);
      }
      if("stack".equals(printLabel))
      {
        Thread.dumpStack();
      }
    }
  }
}
