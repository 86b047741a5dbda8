/*
 * Parses a Content-Type header value into a media type, a map of parameters and an encoding taken
 * from the charset parameter. All parsing happens once in the constructor. The setters change the
 * type or encoding without reparsing, so the parameter map keeps whatever the constructor found.
 */
package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Hashtable;

public class ContentInfo
{
  private String contentTypeString;
  private String contentType;
  private String contentEncoding;
  private Hashtable params;

  public ContentInfo(String contentTypeString)
  {
    this.params = new Hashtable();

    this.contentTypeString = contentTypeString;

    if (contentTypeString == null) {
      this.contentType = System.getProperty("watt.server.content.type.default", "application/octet-stream");
      return;
    }int idx;
    // The media type is the text before the first semicolon. With no semicolon, idx stays -1, so
    // the loop below starts scanning at index 0.
    if ((idx = contentTypeString.indexOf(59)) > 0)
      this.contentType = contentTypeString.substring(0, idx);
    else {
      this.contentType = contentTypeString;
    }
    String key = null;
    String val = null;

    int length = contentTypeString.length();
    while (true) { idx++;
      if (idx >= length) break;

      while (idx < length && Character.isWhitespace(contentTypeString.charAt(idx))) idx++;

      int newIdx = contentTypeString.indexOf(61, idx);
      if (newIdx < 0) {
        break;
      }

      key = contentTypeString.substring(idx, newIdx);
      idx = newIdx + 1;

      // A quoted value ends at the next double quote and may contain semicolons. Scanning then
      // resumes at the first semicolon after the closing quote, or stops.
      if (contentTypeString.charAt(idx) == '"') {
        newIdx = contentTypeString.indexOf(34, idx + 1);
        if (newIdx < 0) {
          break;
        }
        val = contentTypeString.substring(idx + 1, newIdx);
        newIdx = contentTypeString.indexOf(59, newIdx + 1);
        idx = newIdx < 0 ? length : newIdx;
      } else {
        newIdx = contentTypeString.indexOf(59, idx);
        if (newIdx < 0)
          val = contentTypeString.substring(idx);
        else {
          val = contentTypeString.substring(idx, newIdx);
          idx = newIdx;
        }
      }
      this.params.put(key.trim().toLowerCase(), val);
    }

    val = (String)this.params.get("charset");
    if (val != null)
      this.contentEncoding = val;
  }

  public Hashtable getContentTypeParameters()
  {
    return this.params;
  }

  public String getContentType() {
    return this.contentType;
  }

  public String getContentTypeString() {
    return this.contentTypeString;
  }

  public String getContentEncoding() {
    return this.contentEncoding;
  }

  /**
   * Clears the raw string, so getContentTypeString returns null afterwards. The parameters and
   * encoding stay as they were.
   */
  public void setContentType(String contentTypeValue) {
    this.contentTypeString = null;
    this.contentType = contentTypeValue;
  }

  public void setContentEncoding(String encoding) {
    this.contentEncoding = encoding;
  }

  public String getParam(String key) {
    if (key == null)
      return null;
    // Uses the same trim and lowercase as the constructor, so lookups ignore case and surrounding
    // spaces.
    return (String)this.params.get(key.trim().toLowerCase());
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Content-type: ");
    sb.append(this.contentType);
    String k = null;
    String v = null;
    Enumeration e = this.params.keys();
    while (e.hasMoreElements()) {
      sb.append("; ");

      k = (String)e.nextElement();
      v = (String)this.params.get(k);
      sb.append(k);
      sb.append('=');
      // A value containing a space is written in quotes. Parameters come out in Hashtable
      // enumeration order.
      if (v.indexOf(32) != -1) {
        sb.append('"');
        sb.append(v);
        sb.append('"');
      }
      else {
        sb.append(v);
      }
    }
    sb.append("\r\n");

    if (this.contentEncoding != null) {
      sb.append("Content-encoding: ");
      sb.append(this.contentEncoding);
      sb.append("\r\n");
    }

    return sb.toString();
  }
}
