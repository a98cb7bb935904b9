/*
 * Callers call evalNextBatch until it returns 0; getDescriptor tells which column the reader
 * fills.
 */
package com.quarinex.parquet.reader.column;

import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

/**
 * Reads one column into its output vector, a batch at a time.
 */
public interface ColumnReader extends AutoCloseable {

  /**
   * Fills the next batch and returns its row count, 0 once the column is used up.
   */
  int evalNextBatch();

  FullColumnDescriptor getDescriptor();
}
