package com.zallador.is.io;

import java.text.Normalizer.Form;

public class TranscoderUtil {

  /**
   * @param value The Unicode normalization form expressed in string format
   * @return The Unicode normalization form denoted by {@code value}, or null if {@code value} is null or empty.
   */
  static Form toNormalizationForm(String value) {
    // Form.valueOf is case-sensitive and throws IllegalArgumentException for names other than NFC,
    // NFD, NFKC or NFKD.
    return value == null || value.isEmpty() ? null : Form.valueOf(value);
  }
}
