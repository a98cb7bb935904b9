/*
 * Each block is bracketed by startBlock and endBlock with the same mode, and count is called for
 * its values; the metrics add up per mode.
 */
package com.quarinex.parquet.reader.column;

import com.quarinex.parquet.reader.Metrics;

/**
 * Times the decoding of each block of a page and counts its values into the column's metrics, by
 * mode: 0 for RLE, 1 for bit-packed.
 */
public class ReaderTimer {

  private final Metrics.ColMetrics metrics;
  private long blockStartNanos;

  public ReaderTimer(Metrics.ColMetrics metrics) {
    this.metrics = metrics;
  }

  public void startBlock() {
    blockStartNanos = System.nanoTime();
  }

  /**
   * Counts the values of a block just read.
   */
  public void count(int mode, int count) {
    metrics.addDecodedValues(mode, count);
  }

  public void endBlock(int mode) {
    // Measures from the last startBlock, so the two calls must come in pairs, in that order.
    metrics.addDecodingTime(mode, System.nanoTime() - blockStartNanos);
  }
}
