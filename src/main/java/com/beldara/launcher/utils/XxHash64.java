/*
 * Computes a file's XXH64 digest by reading it in 64 KiB chunks into one streaming hash, then
 * formats the 64-bit result as hex. An instance can also take byte arrays or ranges directly, in
 * any number of update calls, before hex is read.
 */
package com.beldara.launcher.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/**
 * Streaming XXH64 with seed 0, written as 16 lowercase hex digits.
 */
public class XxHash64 {
  private final StreamingXXHash64 hash = XXHashFactory.fastestJavaInstance().newStreamingHash64(0);

  public void update(byte[] bytes) {
    update(bytes, 0, bytes.length);
  }

  public void update(byte[] bytes, int offset, int length) {
    hash.update(bytes, offset, length);
  }

  public String hex() {
    // %016x pads with zeros and prints the long as unsigned, so a negative value still gives
    // exactly 16 digits.
    return String.format("%016x", hash.getValue());
  }

  public static String of(File file) throws IOException {
    XxHash64 h = new XxHash64();
    byte[] buffer = new byte[64 * 1024];
    try (InputStream in = new FileInputStream(file)) {
      int size;
      while ((size = in.read(buffer)) != -1) h.update(buffer, 0, size);
    }
    return h.hex();
  }
}
