package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ContentHandlers handle encoding/decoding for specific content types.
 **/
public interface ContentHandler
{
  /**
   * Decode the message based on current known state.
   **/
  public Values getInputValues(InputStream in, InvokeState state)
    throws IOException;

  /**
   * Encode the values.
   **/
  public void putOutputValues(OutputStream out, Values v, InvokeState state)
    throws IOException;

  /**
   * Returns the content type of the encoded data.
   **/
  public String getContentType();
}
