/*
 * Supplies the English texts for OAuth errors and status reports as key and pattern pairs, which
 * the B2BListResourceBundle base class serves through getContents. Each pattern's {n} markers are
 * filled by index from the arguments a caller passes. For example, ISS.0010.8004 with redirect_uri
 * and app1 reads "The supplied redirect_uri is not registered for client app1." Unlike
 * OIDCResourceBundle, it does not override getFacility.
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Every key here starts with ISS.0010. ResourceBundle.getString throws MissingResourceException
 * for a key absent from this table and its parents, so each new message needs its own row.
 */
public class OAuthErrorBundle extends B2BListResourceBundle
{
  /**
   * Returns the shared static table itself, so editing a row's text changes every message built
   * from that key.
   */
  protected Object[][] getContents()
  {
    // Some patterns use one marker more than once: ISS.0010.8003 repeats {0}, so a single argument
    // fills both places. Others need three arguments, as ISS.0010.8034 and ISS.0010.9001 do, and
    // callers must pass that many.
    return contents;
  }

  /**
   * Keys 8001 to 8051 cover client, scope, token and settings messages, and 9001 to 9016 cover
   * configuration and lookup failures; callers refer to these keys by string, so renumbering
   * breaks them.
   */
  static final Object[][] contents = { { "ISS.0010.8001", "{0} is required." },
      { "ISS.0010.8002", "{0} does not identify a registered client" },
      { "ISS.0010.8003",
          "{0} is required. More than one {0} is registered for this client, so one must be supplied with each request." },
      { "ISS.0010.8004", "The supplied {0} is not registered for client {1}." },
      { "ISS.0010.8005",
          "The supplied refresh token is not recognized. The access token was not refreshed." },
      { "ISS.0010.8006",
          "Scope {1} does not match the authorized scope {0}. The scope must not change while the access token is refreshed." },
      { "ISS.0010.8007", "Grant type {0} not supported." },
      { "ISS.0010.8008", "{0} does not identify a registered client." },
      { "ISS.0010.8009", "{0} must match {0} of the initial request." },
      { "ISS.0010.8010", "The response type {0} is not supported." },
      { "ISS.0010.8011",
          "The redirect_uri field value of {0} is not valid for the following reason: {1}" },
      { "ISS.0010.8012",
          "Scope name is invalid. The scope name must consist of ASCII characters in the range of 33 - 126, except the following prohibited characters: \"&'(),/:;<>\\" },
      { "ISS.0010.8013",
          "{0} is an invalid value for the authorization code expiration interval parameter. Specify a numeric value." },
      { "ISS.0010.8014",
          "{0} is an invalid value for the access token expiration interval parameter. Specify a numeric value." },
      { "ISS.0010.8015", "Saved OAuth settings successfully." },
      { "ISS.0010.8016", "Error while saving OAuth settings. Error details: {0}" },
      { "ISS.0010.8017",
          "Remote server alias {0} specified for the authorization server does not exist on the Integration Server." },
      { "ISS.0010.8018",
          "Error while checking existence of remote server alias {0} used for the authorization server. Error details: {1}" },
      { "ISS.0010.8019", "Deleted scope {0} successfully." },
      { "ISS.0010.8020", "Error while deleting the scope {0}. Error details: {1}" },
      { "ISS.0010.8021", "Saved scope {0} successfully." },
      { "ISS.0010.8022", "Error while saving scope {0}. Error details: {1}" },
      { "ISS.0010.8023", "Successfully registered client {0}, version {1}." },
      { "ISS.0010.8024", "Successfully updated client {0}, version {1}." },
      { "ISS.0010.8025", "Successfully removed client {0}, version {1}." },
      { "ISS.0010.8026", "Client {0} does not exist." },
      { "ISS.0010.8027",
          "No redirect_uri was supplied with the initial authorization request, so it cannot be supplied with the request for an access token." },
      { "ISS.0010.8028",
          "Integration Server rejected this request for an access token. The client application changed the scope from \"{0}\" to \"{1}\" since the original request was approved." },
      { "ISS.0010.8029", "The scope and client associations were updated successfully." },
      { "ISS.0010.8030", "Deleted access token {0} and refresh token {1} successfully." },
      { "ISS.0010.8031", "Deleted access token {0} successfully." },
      { "ISS.0010.8032", "Deleted refresh token {0} successfully." },
      { "ISS.0010.8033", "Deleted token {0} successfully." },
      { "ISS.0010.8034",
          "Error while deleting access token {0} and refresh token {1}. Error details: {2}" },
      { "ISS.0010.8035", "Error while deleting access token {0}. Error details: {1}" },
      { "ISS.0010.8036", "Error while deleting refresh token {0}. Error details: {1}" },
      { "ISS.0010.8037", "Error while deleting token {0}. Error details: {1}" },
      { "ISS.0010.8038",
          "The refresh token supplied with the request was not issued to this client." },
      { "ISS.0010.8039",
          "The authorization code supplied with the request was not issued to this client." },
      { "ISS.0010.8040",
          "Client name is invalid. The client name cannot contain any of the following characters: \"&'(),/:;<>\\" },
      { "ISS.0010.8041",
          "Client version is invalid. The client version cannot contain any of the following characters: \"&'(),/:;<>\\" },
      { "ISS.0010.8042",
          "{0} is an invalid value for the Refresh Count parameter. Specify a numeric value." },
      { "ISS.0010.8043", "{0} must be \"{1}\"." },
      { "ISS.0010.8044",
          "Integration Server rejected the request to access this resource. The access token is either invalid or expired." },
      { "ISS.0010.8045",
          "Integration Server rejected the request to access this resource. The OAuth client application is not enabled." },
      { "ISS.0010.8046",
          "Integration Server rejected the request to access this resource. The access token's scope is insufficient to access the resource." },
      { "ISS.0010.8047",
          "The supplied authorization code ({0}) does not exist. Either it was never issued by this server, or it has already been used. An authorization code may only be used once." },
      { "ISS.0010.8048",
          "The supplied scope ({0}) is not associated with the client {1}, version {2}." },
      { "ISS.0010.8049",
          "An error occurred while generating the access token for client {0}, version {1}. Error details: {2}" },
      { "ISS.0010.8050",
          "Error while connecting to the remote authorization server using the remote server alias \"{0}\". Error details: {1}" },
      { "ISS.0010.8051", "The user name or password of resource owner {0} is not valid." },
      { "ISS.0010.9001", "\"{0}\" is invalid. It must be \"{1}\" or \"{2}\"." },
      { "ISS.0010.9002", "Unable to find package {0}." },
      { "ISS.0010.9003", "Invalid type \"{0}\" found in cache for scope {1}." },
      { "ISS.0010.9004", "Unable to find {0} in the namespace." },
      { "ISS.0010.9005", "{0} is not a folder, service or Web service." },
      { "ISS.0010.9006",
          "URI {0} does not use either the HTTP or HTTPS protocol as required." },
      { "ISS.0010.9007", "The redirection URI {0} is not valid for the following reason: {1}" },
      { "ISS.0010.9008",
          "Redirection URI {0} is defined as a relative path. Redirection URIs must use absolute paths." },
      { "ISS.0010.9009", "Redirection URI {0} contains a fragment." },
      {
          "ISS.0010.9010",
          "Client registration failed. Client {0}, version {1} already exists. Integration Server cannot register new clients with the same name and version as existing clients." },
      { "ISS.0010.9011", "Client registration failed. The scope {0} is not yet defined." },
      { "ISS.0010.9012", "Client scope association failed. The scope {0} is not yet defined." },
      { "ISS.0010.9013", "Scope {0} cannot be deleted. The scope is used by a client." },
      {
          "ISS.0010.9014",
          "The ISInternal functional alias is not configured properly on the JDBC Pools page. Assign a valid database pool and restart the Integration Server." },
      { "ISS.0010.9015",
          "Could not get losthost IP address while acting as OAuth client: {0}" },
      {
          "ISS.0010.9016",
          "The cache manager required for OAuth operations is not available. Verify that the cache manager initialized successfully and then restart Integration Server" } };
}
