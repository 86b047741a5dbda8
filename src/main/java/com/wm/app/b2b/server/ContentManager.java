package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContentManager
{
  static boolean gRunning = false;

  static Map<String, ContentHandlerFactory> gHandlers = null;
  static Map<String, String> wildcards = null;
  private static final String DEFAULT_KEY = "$wm_default";

  public static Enumeration<String> getSupportedTypes()
  {
    // The result includes the "$wm_default" key alongside the real media types.
    return new IteratorEnumeration(gHandlers.keySet().iterator());
  }

  public static void init()
  {
    gHandlers = Collections.synchronizedMap(new HashMap<String, ContentHandlerFactory>());
    // The factories are inner classes, so creating them needs an enclosing instance.
    ContentManager cm = new ContentManager();

    boolean setDefaultContentHandler = true;
    String defaultContentHandler = System.getProperty("watt.server.defaultContentHandler");
    if ((defaultContentHandler != null) && (defaultContentHandler.equalsIgnoreCase("false"))) {
      setDefaultContentHandler = false;
    }
    // This must come before any registerHandler call, because registerHandler reads and fills the
    // wildcard map.
    initWildcardMap();

    // Setting watt.server.defaultContentHandler to "false" (in any case) makes the CGI handler the
    // fallback. It also leaves form-urlencoded with no entry of its own.
    if (!setDefaultContentHandler) {
      registerHandler("$wm_default", cm.new HandlerFactory_CGI());
      registerHandler("text/html", cm.new HandlerFactory_CGI());
    }
    else {
      registerHandler("$wm_default", cm.new HandlerFactory_Default());
      registerHandler("text/html", cm.new HandlerFactory_Default());
      registerHandler("application/x-www-form-urlencoded", cm.new HandlerFactory_CGI());
    }

    registerHandler("text/xml", cm.new HandlerFactory_XML());
    registerHandler("application/xml", cm.new HandlerFactory_XML("application/xml"));
    registerHandler("application/x-wmrpc2", cm.new HandlerFactory_RPC2());
    registerHandler("application/x-wmrpc", cm.new HandlerFactory_RPC());
    registerHandler("application/x-wmrpc-bin", cm.new HandlerFactory_RPC());
    registerHandler("application/x-wmidatabin", cm.new HandlerFactory_IDAT());
    registerHandler("application/json", cm.new HandlerFactory_JSON());

    ContentHandlerFactory soapFactory = cm.new HandlerFactory_SOAP();
    registerHandler("application/wm-soap", soapFactory);
    registerHandler("application/soap", soapFactory);
    registerHandler("application/soap+xml", soapFactory);

    ContentHandlerFactory multipartFactory = new HandlerFactory_Multipart();
    registerHandler("multipart/mixed", multipartFactory);
    registerHandler("multipart/related", multipartFactory);

    gRunning = true;
  }

  public static void registerHandler(String content_type, ContentHandlerFactory factory)
  {
    gHandlers.put(content_type.toLowerCase(), factory);

    int idx = content_type.indexOf("/");
    if (idx > 0) {
      String root = content_type.substring(0, idx);
      String wildcard = root + "/*";
      if (!wildcards.containsKey(wildcard))
        wildcards.put(wildcard, content_type);
    }
  }

  public static void removeHandler(String content_type)
  {
    gHandlers.remove(content_type.toLowerCase());
    replaceOrRemoveWildcardMapping(content_type);
  }

  public static ContentHandler getHandler(String content_type)
  {
    return getHandler(content_type, true);
  }

  public static ContentHandler getHandler(String content_type, boolean useDefault)
  {
    if (content_type == null)
      throw new IllegalArgumentException("content_type is null");
    ContentHandler ch = null;
    ContentHandlerFactory factory = gHandlers.get(content_type.toLowerCase());
    if (factory != null)
      ch = factory.create();
    else {
      if (content_type.indexOf("*") > 0) {
        content_type = wildcards.get(content_type);
        if (content_type != null) {
          factory = gHandlers.get(content_type.toLowerCase());
        }
      }
      // With useDefault false, an unknown type gives null instead of the fallback.
      if ((factory == null) && (useDefault)) {
        factory = gHandlers.get("$wm_default");
      }
      if (factory != null) {
        ch = factory.create();
      }
    }
    return ch;
  }

  public static ContentHandler getHandler(String[] content_types)
  {
    ContentHandler ch = null;
    // Types are tried in array order without the fallback. The first match wins, and null comes
    // back when none match, including for an empty array.
    for (String type : content_types) {
      ch = getHandler(type, false);
      if (ch != null) {
        break;
      }
    }

    return ch;
  }

  public static boolean isDefault(String content_type)
  {
    // Here "default" means there is no exact registration. A type reachable only through a
    // wildcard still counts as default.
    if (gHandlers.get(content_type.toLowerCase()) == null) {
      return true;
    }
    return false;
  }

  private static void initWildcardMap() {
    wildcards = Collections.synchronizedMap(new HashMap<String, String>());
    String mappingString = System.getProperty("watt.server.content.type.mappings", "text/* text/xml");
    if (mappingString != null) {
      String[] mappings = mappingString.split(",");
      for (String mapping : mappings) {
        String[] pair = mapping.split(" ");
        if ((pair.length != 2) || (pair[0].indexOf("/*") <= 0)) {
          JournalLogger.logError(4, 13);
          wildcards.clear();
          return;
        }
        wildcards.put(pair[0], pair[1]);
      }
    }
  }

  private static void replaceOrRemoveWildcardMapping(String content_type) {
    if (wildcards.containsValue(content_type)) {
      String mappingString = System.getProperty("watt.server.content.type.mappings", "text/* text/xml");
      // A type that appears anywhere in the configured mapping string, as a substring, keeps its
      // mapping.
      if ((mappingString != null) && (mappingString.indexOf(content_type) > -1)) {
        return;
      }
      String root = content_type.substring(0, content_type.indexOf("/"));
      String wildcard = root + "/*";

      // The removed type is already gone from the registry. The first other registered type with
      // the same root, in map iteration order, takes over the wildcard; if none is left, the
      // wildcard is dropped.
      Enumeration types = getSupportedTypes();
      while (types.hasMoreElements()) {
        String type_candidate = (String)types.nextElement();
        int idx = type_candidate.indexOf("/");
        if (idx > 0) {
          String root_candidate = type_candidate.substring(0, idx);
          if (root_candidate.equals(root)) {
            wildcards.put(wildcard, type_candidate);
            return;
          }
        }
      }

      wildcards.remove(wildcard);
    }
  }

  /**
   * Adapts the key-set iterator to the Enumeration returned by getSupportedTypes.
   */
  private static class IteratorEnumeration
    implements Enumeration<String>
  {
    private Iterator<String> iterator;

    private IteratorEnumeration(Iterator<String> it)
    {
      this.iterator = it;
    }

    public boolean hasMoreElements() {
      return this.iterator.hasNext();
    }

    public String nextElement() {
      return this.iterator.next();
    }
  }

  public class HandlerFactory_XML extends ContentHandlerFactory
  {
    /**
     * This type is passed to each XML handler. The no-argument constructor uses "text/xml", and
     * init registers application/xml with its own type.
     */
    private String contentType;

    public HandlerFactory_XML()
    {
      this.contentType = "text/xml";
    }

    public HandlerFactory_XML(String ct) {
      this.contentType = ct;
    }

    /**
     * Each create call returns a new handler, so lookups never share a handler instance.
     */
    public ContentHandler create() {
      return new ContentHandler_XML(this.contentType);
    }
  }

  public class HandlerFactory_CGI extends ContentHandlerFactory
  {
    public HandlerFactory_CGI()
    {
    }

    public ContentHandler create()
    {
      return new ContentHandler_CGI();
    }
  }

  public class HandlerFactory_RPC extends ContentHandlerFactory
  {
    public HandlerFactory_RPC()
    {
    }

    public ContentHandler create()
    {
      return new ContentHandler_RPC();
    }
  }

  public class HandlerFactory_RPC2 extends ContentHandlerFactory
  {
    public HandlerFactory_RPC2()
    {
    }

    public ContentHandler create()
    {
      return new ContentHandler_RPC2();
    }
  }

  public class HandlerFactory_IDAT extends ContentHandlerFactory
  {
    public HandlerFactory_IDAT()
    {
    }

    public ContentHandler create()
    {
      return new ContentHandler_IDAT();
    }
  }

  public class HandlerFactory_SOAP extends ContentHandlerFactory
  {
    public HandlerFactory_SOAP()
    {
    }

    public ContentHandler create()
    {
      return new ContentHandler_SOAP();
    }
  }

  public class HandlerFactory_JSON extends ContentHandlerFactory
  {
    public HandlerFactory_JSON()
    {
    }

    public ContentHandler create()
    {
      return new ContentHandler_JSON();
    }
  }

  public class HandlerFactory_Default extends ContentHandlerFactory
  {
    public HandlerFactory_Default()
    {
    }

    public ContentHandler create()
    {
      return new ContentHandler_Default();
    }
  }
}
