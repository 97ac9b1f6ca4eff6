/*
 * Formats a byte count with two decimals in the largest binary unit, up to TB, whose value is
 * strictly above one.
 */
package com.beldara.launcher.utils;

import java.text.DecimalFormat;

public class BytesTo {

  public static String convert(long bytes) {
    double kb = bytes / 1024d;
    double mb = kb / 1024d;
    double gb = mb / 1024d;
    double tb = gb / 1024d;
    var format = new DecimalFormat("0.00");
    // Because every test is strict, 1024 bytes gives kb of exactly 1 and prints as 1024.00 Bytes.
    if (tb > 1) {
      return format.format(tb).concat(" TB");
    }
    if (gb > 1) {
      return format.format(gb).concat(" GB");
    }
    if (mb > 1) {
      return format.format(mb).concat(" MB");
    }
    if (kb > 1) {
      return format.format(kb).concat(" KB");
    }
    return format.format(bytes).concat(" Bytes");
  }
}
