/*
 * Describes failures met while setting up and registering services: flow.xml access, Java method
 * lookup, name clashes, document type names and HTTP URL aliases. Each is a code string paired
 * with an English pattern, under product component "S" and facility 26. getContents returns the
 * shared static table itself rather than a copy.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class ServiceSetupExceptionBundle extends B2BListResourceBundle {
    // ServiceSetupException message codes
    public static final String MISSING_FLOW_XML            = String.valueOf(9101);
    public static final String READ_ONLY_FLOW_XML          = String.valueOf(9102);
    public static final String UNABLE_TO_WRITE_TO_FLOW_XML = String.valueOf(9103);
    public static final String MISSING_CLASS               = String.valueOf(9104);
    public static final String METHOD_NOT_DEFINED          = String.valueOf(9105);
    /**
     * {0} takes the method name and {1} the class, in that order. For example, the arguments "run"
     * and "Foo" give "No method run in class Foo".
     */
    public static final String NO_SUCH_METHOD              = String.valueOf(9106);
    public static final String METHOD_IS_NULL              = String.valueOf(9107);
    public static final String METHOD_IS_NOT_STATIC        = String.valueOf(9107);
    public static final String SVC_NAME_MISSING            = String.valueOf(9108);
    public static final String SVC_ALREADY_REGISTERED      = String.valueOf(9109);
    public static final String SVC_NAME_ALREADY_USED       = String.valueOf(9110);
    public static final String UNABLE_TO_REG_SVC           = String.valueOf(9111);
    public static final String DUPE_EVENT_TYPE_NAME        = String.valueOf(9112);
    /**
     * The three alias codes expect different arguments. This one takes service, alias and path as
     * {0} to {2}. The next takes only alias and path. The third takes alias, owning package and
     * path.
     */
    public static final String URLALIAS_ALREADY_REGISTERED  = String.valueOf(9113);
    public static final String URLALIAS_ALREADY_REGISTERED2 = String.valueOf(9114);
    public static final String URLALIAS_ALREADY_REGISTERED3 = String.valueOf(9115);

    public String getProdComponent() {
        return "S";
    } 
    
    public int getFacility(){ return 26; }

    public Object[][] getContents() {
      return contents;
    }

   /**
    * Each row is a key followed by its pattern. The trailing comma after the last row is legal
    * Java and adds no entry.
    */
   static final Object[][] contents = {

      {MISSING_FLOW_XML,"Missing flow.xml"},
      {READ_ONLY_FLOW_XML,"Read only {0}"},
      {UNABLE_TO_WRITE_TO_FLOW_XML,"Unable to write to flow.xml"},
      {MISSING_CLASS,"Missing class {0}"},
      {METHOD_NOT_DEFINED,"Method {0} is not defined with the proper signature"},
      {NO_SUCH_METHOD,"No method {0} in class {1}"},
      {METHOD_IS_NULL,"Method {0} is unexpectedly null"},
      {METHOD_IS_NOT_STATIC,"Method {0} is not static"},
      {SVC_NAME_MISSING,"Unable to create service; Service name missing"},
      {SVC_ALREADY_REGISTERED,"Already registered in {0}"},
      {SVC_NAME_ALREADY_USED,"{0} : Name already used by another service type in {1} package"},
      {UNABLE_TO_REG_SVC,"Unable to register service; Package {0} is not enabled"},
      {DUPE_EVENT_TYPE_NAME,"Document type {0} has failed to load. Duplicate Broker document type name {1} is also referenced by {2}"},
      {URLALIAS_ALREADY_REGISTERED,"The HTTP URL alias could not be registered by the service {0}. \"{1}\" is already registered as an alias for the path: {2}"},
      {URLALIAS_ALREADY_REGISTERED2,"HTTP URL alias \"{0}\" could not be registered. It is already registered as an alias for the path: {1}"},
      {URLALIAS_ALREADY_REGISTERED3,"HTTP URL alias \"{0}\" could not be registered. It is already registered by package {1} as an alias for the path: {2}"},

   };
}
