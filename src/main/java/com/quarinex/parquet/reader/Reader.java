package com.quarinex.parquet.reader;

/**
 * Per-row-group reader returned by a ReaderFactory.
 */
public interface Reader extends AutoCloseable {
  /**
   * Reads the next batch and returns the number of rows read.
   */
  int eval();
}
