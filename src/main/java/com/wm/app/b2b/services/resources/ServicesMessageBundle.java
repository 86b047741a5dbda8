package com.wm.app.b2b.services.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the services that generate flow steps.
 */
public class ServicesMessageBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * The text ends in a space so that the document type name can follow it.
   */
  static final Object[][] contents = {
    { "genCallToDocToRecToHandleDocs", "Generated call to convert the XML node to the document type " }
  };
}
