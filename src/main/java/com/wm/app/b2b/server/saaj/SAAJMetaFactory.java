/*
 * Chooses and builds the SAAJ meta factory, which then hands out this package's message and SOAP
 * factories for a given protocol. getInstance takes the class name from the
 * javax.xml.soap.MetaFactory system property, defaulting to this class, and creates a new instance
 * on every call.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;

import java.util.ResourceBundle;

/**
 * Implementation of a MetaFactory for SAAJ.  
 * See the javadocs for javax.xml.soap.SAAJMetaFactory.
 */
public class SAAJMetaFactory extends javax.xml.soap.SAAJMetaFactory {
   
   static synchronized SAAJMetaFactory getInstance()
   throws javax.xml.soap.SOAPException
   {
      String classname =
         System.getProperty("javax.xml.soap.MetaFactory",
                            "com.wm.app.b2b.server.saaj.SAAJMetaFactory");
         
      if (classname == null)
      {
         ResourceBundle bundle = ResourceBundle.getBundle(
            "com.wm.app.b2b.server.resources.SOAPExceptionBundle");
         throw new SOAPException(bundle.getString(
            SOAPExceptionBundle.META_FACTORY_PROPERTY_MISSING));
      }

      try
      {
         // The named class needs an accessible no-argument constructor and must be this class or a
         // subclass, or the cast throws ClassCastException. Checked reflection failures are
         // wrapped in SOAPException.
         Class oneclass = Class.forName(classname);
         return (SAAJMetaFactory)oneclass.newInstance();
      }
      catch (InstantiationException ie)
      {
         throw new SOAPException(ie);
      }
      catch (IllegalAccessException iae)
      {
         throw new SOAPException(iae);
      }
      catch (ClassNotFoundException cnfe)
      {
         throw new SOAPException(cnfe);
      }
   }   
   
   protected javax.xml.soap.MessageFactory newMessageFactory(String protocol)
   throws javax.xml.soap.SOAPException
   {
      return MessageFactory.newInstance(protocol);
   }

   protected javax.xml.soap.SOAPFactory newSOAPFactory (String protocol)
   throws javax.xml.soap.SOAPException
   {
      return SOAPFactory.newInstance(protocol);
   }

}
