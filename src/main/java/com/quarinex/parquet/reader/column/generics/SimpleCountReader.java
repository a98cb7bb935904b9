/*
 * Produces batch row counts for one row group without decoding any data, ignoring the page
 * iterator, vector and metrics it is given. Each evalNextBatch returns maxEvalCount until the row
 * group's count runs out, then the remainder, then 0.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

import org.apache.arrow.vector.BaseDataValueVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleCountReader implements ColumnReader {
  static final Logger logger = LoggerFactory.getLogger(SimpleCountReader.class);

  private final int maxEvalCount;

  protected int outputIndex;

  private int rowGroupCount;
  private int remainingCount;

  public SimpleCountReader(PageIterator pages, BaseDataValueVector values, int maxEvalCount, Metrics.ColMetrics metrics, int rowGroupCount) {
    this.maxEvalCount = maxEvalCount;
    this.outputIndex = 0;
    this.rowGroupCount = rowGroupCount;
    this.remainingCount = rowGroupCount;
  }

  @Override
  public int evalNextBatch() {
    // With 2500 rows and batches of 1000, calls return 1000 and 1000. The third leaves -500 and
    // returns 500, and a fourth returns 0, since the reset below makes it -1000 + 1000.
    remainingCount -= maxEvalCount;

    if (remainingCount >= 0) {
      return maxEvalCount;
    } else {
      int retCount = remainingCount + maxEvalCount;
      remainingCount = 0; // otherwise the count would get off.
      return retCount;
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    // No column descriptor is kept, so this is always null.
    return null;
  }

  @Override
  public void close() throws Exception {

  }
}
