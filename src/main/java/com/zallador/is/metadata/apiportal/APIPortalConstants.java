package com.zallador.is.metadata.apiportal;

import com.wm.util.Config;

public class APIPortalConstants {

  /**
   * Holds '/', the same character as BACK_SLASH, and is used as a path separator.
   */
  public static final char CHAR_BACK_SLASH = '/';
  public static final char CHAR_COLON = ':';
  public static final String HTTPS = "https";
  public static final String YES = "yes";
  /**
   * This is a class simple name, compared against exception names to detect TLS handshake
   * failures.
   */
  public static final String SSL = "SSLHandshakeException";

  /**
   * HTTPContentType is of MultiPart kind
   */
  public static final String HTTP_MULTIPART_FORM_DATA = "multipart/form-data";

  /**
   * HTTP ContentDisposition header name
   */
  public static final String HTTP_CONTENT_DISPOSITION = "Content-Disposition";

  /**
   * This value has to be a part of API-Portal HTTP client request
   */
  public static final String HTTP_CLIENT = "(httpclient)";

  /**
   * HTTP Content Disposition value required by API-Portal
   */
  public static final String API_PORTAL_HTTP_CONTENT_DISPOSITION = "form-data; name=\"api-package\";filename=\"api-package.json\"";

  /**
   * This is the the content type required to be set on API-Portal request
   */
  public static final String TEXT_JSON_TYPE = "text/json";

  /**
   * This is the the key for the authorization of the HTTP request
   */
  public static final String HTTP_AUTHORIZATION = "Authorization";

  /**
   * HTTP Basic caption including a space that must be added before the encoded user name and password
   */
  public static final String BASIC_CAPTION_WITH_SPACE = "Basic ";

  /**
   * This is key which is used as the set api portal URL in watt server
   */
  public static final String WATT_API_PORTAL_CONSTANT = "watt.server.apiportal.url";

  /**
   * Key under which a top-level JSON array is stored when a response is converted to a document.
   */
  public static final String ROOT_ARRAY_KEY = "$rootArray";

  public static final String MESSAGE_KEY = "message";

  public static final String STATUS_KEY = "status";

  public static final String SUCCEEDED_KEY = "SUCCEEDED";

  public static final String LINK_KEY = "link";

  public static final String BACK_SLASH = "/";

  public static final String EMPTY = "";

  public static final String UNAUTHORIZED = "Unauthorized";

  // REST error text for an invalid UUID
  public static final String INVALID_UUID = "Invalid UUID";

  // REST error when payload swagger json has invalid swagger
  public static final String INVALID_SWAGGER_DESC = "Invalid Swagger";

  /**
   * URL format used to test a connection to an api-portal tenant.
   */
  public static final String API_PORTAL_TEST_URL = "{0}/umc/rest/users?tenant={1}";

  /**
   * Constant url of API-Portal endpoint used for upserting API into API-Portal
   */
  public static final String API_PORTAL_UPSERT_URL = Config.getProperty(WATT_API_PORTAL_CONSTANT) + "&async=false";

  /**
   * API portal config file
   */
  public static final String API_PORTAL_CONFIG = "apiportal.cnf";

}
