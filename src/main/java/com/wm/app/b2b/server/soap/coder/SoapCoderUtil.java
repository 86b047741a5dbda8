package com.wm.app.b2b.server.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.JournalLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Static utility methods to help in SoapCoder.
 *
 */


class SoapCoderUtil {
   /**
    * Debug flag.
    */
   static final boolean debug = false;

   /**
    * Checks to see that the keys of the data and record match. For mandatory
    * fields, there must be a field in the soap document that matches. Extra
    * fields and duplicates in the soap document throw errors.
    * 
    * @param data The IData object to match
    * @param record The NSRecord to match
    * @return boolean - true or throws exception
    */
   static final boolean match(IData data, NSRecord record) {
      // With no record to compare against, any document is accepted, including one with duplicate
      // keys.
      if (record == null) {
         return true;
      }

      // Iterate through the IData document and make a
      // set with the keys.
      Set data_keys = new HashSet();
      IDataCursor idc = data.getCursor();
      while(idc.next()) {
         String data_key = idc.getKey();
         // IData can hold the same key more than once, so duplicates are caught while building the
         // set rather than being silently merged.
         if (data_keys.contains(data_key)) {
             // Duplicate key in IData document
             idc.destroy();
             
             JournalLogger.log(13, 76, 1);
             throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
                SoapCoderRuntimeExceptionBundle.TYPE_MISMATCH_DUPLICATES,
                "", data_key);
         } else {
            data_keys.add(data_key);
         }
      }
      // The cursor is destroyed on both the duplicate path and the normal path before the record
      // checks begin.
      idc.destroy();

      // Now check that all of the fields in the record
      // are accounted for: iterate through the NS fields, looking
      // for mandatory fields that aren't present in the document.

      NSField[] flds = record.getFields();

      for( int i=0; i<flds.length; i++ ) {
          String ns_key = flds[i].getName();
          // Each matched key is removed so that whatever remains after the loop is exactly the set
          // of fields not described by the record.
          if (data_keys.contains(ns_key)) {
              // Field in NS is in document
              data_keys.remove(ns_key);
          } else {
              // Field is not in document. Is it optional?
              if (flds[i].isOptional()) {
                  // Optional, that's OK
              } else {
                  // Missing mandatory field
                  JournalLogger.log(13, 76, 1);
                  // The first missing mandatory field stops the check, so extra fields are not
                  // reported in the same error.
                  throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
                     SoapCoderRuntimeExceptionBundle.TYPE_MISMATCH_MISSING,
                     "", flds[i].getName());
              }
          }
      }

      // The remaining keys are joined for the message, for example "a, b"; their order follows the
      // HashSet and is not stable.
      if (data_keys.size() > 0) {
          // Found extra fields ...
          StringBuffer sb = new StringBuffer();
          Object[] o = data_keys.toArray();
          for (int i=0; i<o.length; i++) {
              if (i > 0) sb.append(", ");
              sb.append(o[i].toString());
          }
          JournalLogger.log(13, 76, 1);
          throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
             SoapCoderRuntimeExceptionBundle.TYPE_MISMATCH_EXTRAS,
             "", sb.toString());
      }
      return true;
   }
}
