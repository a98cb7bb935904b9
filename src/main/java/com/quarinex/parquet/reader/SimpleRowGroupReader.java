/*
 * Advances all column readers of one row group by one batch and checks that each returns the same
 * row count.
 */
package com.quarinex.parquet.reader;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.reader.column.ColumnReader;

import java.util.List;

public class SimpleRowGroupReader implements Reader {

  private final List<ColumnReader> readers;
  /**
   * Rows returned by earlier batches, reported in the mismatch message.
   */
  private long totalCount;

  public SimpleRowGroupReader(List<ColumnReader> readers) {
    this.readers = readers;
  }

  public List<ColumnReader> getReaders() {
    return readers;
  }

  @Override
  public int eval() {
    // -1 marks that no reader has run yet. With an empty list it is returned as is, though
    // SimpleReader always supplies at least one reader.
    int count = -1;
    for (ColumnReader columnReader : readers) {
      int n = columnReader.evalNextBatch();
      if (count == -1) {
        count = n;
      } else {
        if (count != n) {
          throw new IllegalStateException(String.format(
            "Inconsistent row count. Column %s:%s returned %d while previous column returned %d. Row count completed before this batch was corrupted: %d.",
            columnReader.getDescriptor().getPath()[0],
            columnReader.getDescriptor().getType(),
            n,
            count,
            totalCount));
        }
      }
    }
    totalCount += count;
    return count;
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(readers);
  }
}
