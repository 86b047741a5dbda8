package com.zallador.is.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.Arrays;

/**
 * Converts data from one character encoding to another, and applies Unicode normalization forms as necessary.
 */
public class Transcoder {

  private final Charset sourceEncoding;
  private final Charset targetEncoding;

  /**
   * @param sourceEncoding The source encoding.
   * @param targetEncoding The target encoding.
   */
  public Transcoder(Charset sourceEncoding, Charset targetEncoding) {
    this.sourceEncoding = sourceEncoding;
    this.targetEncoding = targetEncoding;
  }

  /**
   * @param data A byte array in a source encoding that needs to be transcoded into the target encoding.
   * @param replaceWith A byte array in the target encoding that is to be used in the event an unmappable
   * character has to be encoded.
   * @param normalizationForm If not {@code null}, transcoding will apply the specified Unicode normalization form.
   * @return A byte array containing the transcoded data.
   * @throws NullPointerException if {@code data} is {@code null}.
   * @throws CharacterCodingException If {@code data} has any malformed input based on the specified
   * source and target encodings.
   */
  public byte[] transcode(byte[] data, byte[] replaceWith, Form normalizationForm)
      throws NullPointerException, CharacterCodingException {

    if (data == null)
      throw new NullPointerException("Transcoding source data cannot be null.");

    // The decoder reports malformed source bytes, so a broken input raises
    // CharacterCodingException instead of being passed through.
    CharsetDecoder decoder = sourceEncoding.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPORT);
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    // The decoder's replacement is a string, so the target-encoded bytes are decoded back into
    // text with the target charset.
    decoder.replaceWith(new String(replaceWith, targetEncoding));

    CharsetEncoder encoder = targetEncoding.newEncoder();
    encoder.onMalformedInput(CodingErrorAction.REPORT);
    encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    // The encoder's replacement must already be valid bytes in the target encoding, or the encoder
    // rejects it with an IllegalArgumentException.
    encoder.replaceWith(replaceWith);

    return transcode(data, decoder, encoder, normalizationForm);
  }

  /**
   * @param data A byte array in a source encoding that needs to be transcoded into the target encoding.
   * @param stopOnError if {@code true}, the transcoder will stop and throw the first exception based on
   * unmappable characters it comes across. Otherwise, unmappable characters are dropped.
   * Malformed input is always reported.
   * @param normalizationForm If not {@code null}, transcoding will apply the specified Unicode normalization form.
   * @return A byte array containing the transcoded data.
   * @throws NullPointerException if {@code data} is {@code null}.
   * @throws CharacterCodingException If {@code data} has any malformed input, or any unmappable characters and
   * {@code stopOnError} is {@code true}, based on the specified source and target encodings.
   */
  public byte[] transcode(byte[] data, boolean stopOnError, Form normalizationForm)
      throws NullPointerException, CharacterCodingException {

    if (data == null)
      throw new NullPointerException("Transcoding source data cannot be null.");

    CharsetDecoder decoder = sourceEncoding.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPORT);
    // With stopOnError false, unmappable characters are dropped rather than replaced, so the
    // output can be shorter than the input.
    decoder.onUnmappableCharacter(stopOnError ? CodingErrorAction.REPORT : CodingErrorAction.IGNORE);

    CharsetEncoder encoder = targetEncoding.newEncoder();
    encoder.onMalformedInput(CodingErrorAction.REPORT);
    encoder.onUnmappableCharacter(stopOnError ? CodingErrorAction.REPORT : CodingErrorAction.IGNORE);

    return transcode(data, decoder, encoder, normalizationForm);
  }

  /**
   * Shared pipeline: decode, then optionally normalize, then encode. The decoder and encoder are
   * freshly created per call, so there is no state shared between calls.
   */
  private byte[] transcode(byte[] data, CharsetDecoder decoder, CharsetEncoder encoder,
      Form normalizationForm) throws CharacterCodingException {

    ByteBuffer buf = ByteBuffer.wrap(data);
    // decode() resets the decoder and consumes the whole buffer, flushing at the end.
    CharBuffer decoded = decoder.decode(buf);
    // Normalization runs on decoded characters, so composed and decomposed forms are handled
    // before the target encoder decides what is mappable.
    if (normalizationForm != null) {
      String normalized = Normalizer.normalize(decoded, normalizationForm);
      decoded = CharBuffer.wrap(normalized);
    }
    ByteBuffer result = encoder.encode(decoded);

    // This is the encoder's whole backing array, which can be longer than the encoded content.
    byte[] array = result.array();
    return Arrays.copyOf(array, result.limit());
  }
}
