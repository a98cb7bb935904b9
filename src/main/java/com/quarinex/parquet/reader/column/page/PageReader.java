/*
 * Base for readers that decode page values on demand: subclasses implement read and
 * getCurrentState, and may override the delta and evaluation-count setters, which otherwise throw
 * UnsupportedOperationException.
 */
package com.quarinex.parquet.reader.column.page;

import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import java.util.Map;

public abstract class PageReader implements AutoCloseable {

  public abstract int read(int upTo);

  public void setCurrentDelta(int currentDelta) {
    throw new UnsupportedOperationException();
  }

  public int getCurrentDelta() {
    throw new UnsupportedOperationException();
  }

  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException();
  }

  public abstract Map<String, Object> getCurrentState();

  /**
   * Builds an immutable map that describes one run of an RLE/bit-packed decoder for
   * getCurrentState; every key starts with prefix, so maps from different decoders keep distinct
   * keys.
   */
  protected static Map<String, Object> newRLEBPContext(String prefix, int currentMode, int runSize,
      int remainingToDecode, int rleValue, int[] unpackedBPValues, int valueBitWidthInBP) {
    ImmutableMap.Builder<String, Object> ctxt = ImmutableMap.builder();
    ctxt.put(prefix + "Current mode", currentMode == RLEBPDecoder.MODE_RLE ? "RLE" : "PACKED");

    if (currentMode == RLEBPDecoder.MODE_RLE) {
      ctxt.put(prefix + "RLE value", rleValue);
    } else {
      // Only the first runSize unpacked values are listed, comma-joined; with runSize 0 the key is
      // left out.
      if (runSize > 0) {
        ctxt.put(prefix + "Unpacked BP values",
          Joiner.on(",").join(Ints.asList(unpackedBPValues).subList(0, runSize)));
      }
      ctxt.put(prefix + "Bit width", valueBitWidthInBP);
    }

    ctxt.put(prefix + "Run size", runSize);
    ctxt.put(prefix + "Remaining to decode", remainingToDecode);
    return ctxt.build();
  }

}
