/*
 * Gathers shared string constants for the metadata code in one place: short keys for names,
 * states, counts and credentials, identifiers for kinds of service, a system property key that
 * flags a testing run, and a two-value enum of publish states.
 */
package com.zallador.is.metadata;

/**
 * The class is final and its only constructor is private, so it can be neither extended nor
 * instantiated, and its members are reached statically.
 */
public final class Constants {

  /**
   * An asset is either only referenced or published; valueOf with any other text, including a
   * different letter case, throws IllegalArgumentException.
   */
  public enum PublishStateType {
    REFERENCED, PUBLISHED
  }

  /**
   * The values are exact spellings and most are lowercase; USERNAME mixes case as userName, so
   * code that matches against these must use the same spelling.
   */
  public static final String ALL = "all";
  public static final String ASSETS = "assets";
  public static final String COUNT = "count";
  public static final String DELTA = "delta";
  public static final String DURATION = "duration";
  public static final String ENDED ="ended";
  public static final String EVENTS = "events";
  public static final String FALSE = "false";
  public static final String FOR_CURRENT_IS = "forCurrentIS";
  public static final String IS = "is";
  public static final String MAX = "max";
  public static final String NAME = "name";
  public static final String NSASSETS = "nsassets";
  public static final String PACKAGE = "package";
  public static final String PACKAGES = "packages";
  public static final String PASSWORD = "password";
  public static final String PUBLISH = "publish";
  public static final String PUBLISHED = "published";
  public static final String RETRACT = "retract";
  public static final String START = "start";
  public static final String STARTED = "started";
  public static final String STATUS = "status";
  public static final String SYNC = "sync";
  public static final String TN_ASSETS = "tnassets";
  public static final String TOTAL = "total";
  public static final String TRUE = "true";
  public static final String TYPE = "type";
  public static final String URL = "url";
  public static final String USERNAME = "userName";

  // Service type identifiers
  public static final String FLOW_SERVICE = "FlowService";
  /**
   * Each identifier is a distinct string whose capitals are part of the value.
   */
  public static final String WS_CONNECTOR_SERVICE = "WSConnectorService";
  public static final String PROCESS_STEP_WRAPPER_SERVICE = "ProcessStepWrapperService";
  public static final String RULE_SERVICE = "RuleService";
  public static final String JAVA_SERVICE = "JavaService";
  public static final String XSLT_SERVICE = "XSLTService";
  public static final String ADAPTER_SERVICE = "AdapterService";
  public static final String DOT_NET_SERVICE = "DotNetService";
  public static final String C_SERVICE = "CService";


  /**
   * Property key that marks a testing run.
   */
  public static final String PROPERTY_KEY_IS_TESTING = "com.zallador.is.test.metadata.isTesting";

  /**
   * Empty and private, so no code outside this class can create an instance.
   */
  private Constants() {

  }
}
