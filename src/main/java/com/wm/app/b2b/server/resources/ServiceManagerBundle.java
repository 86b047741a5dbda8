/*
 * Holds the two service validation-failure messages, keyed "9101" and "9102", under product
 * component "S" and facility 26.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class ServiceManagerBundle extends B2BListResourceBundle {
 // ServiceManager message codes

    public static final String INPUT_VALIDATION_FAILED          = String.valueOf(9101);
    public static final String OUTPUT_VALIDATION_FAILED          = String.valueOf(9102);

    @Override
    public String getProdComponent() {
        return "S";
    }

    @Override
    public int getFacility(){ return 26; }

    @Override
    public Object[][] getContents() {
      return contents;
    }

   /**
    * Neither pattern has a placeholder, so the message text is fixed.
    */
   static final Object[][] contents = {
       {INPUT_VALIDATION_FAILED,"Input validation for service failed"},
       {OUTPUT_VALIDATION_FAILED,"Output validation for service failed"}
   };
}
