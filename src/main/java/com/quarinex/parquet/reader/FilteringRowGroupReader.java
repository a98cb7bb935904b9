/*
 * Advances a filter column reader and its projection readers one batch at a time. Every projection
 * reader must produce exactly as many rows as the filter reader.
 */
package com.quarinex.parquet.reader;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.google.common.collect.Lists;

import java.util.List;

public class FilteringRowGroupReader implements Reader {

  private final PageIterator iter;
  private final ColumnReader filterReader;
  private final List<ColumnReader> projectionReaders;

  public FilteringRowGroupReader(
      PageIterator iter,
      ColumnReader filterReader,
      List<ColumnReader> projectionReaders) {
    this.filterReader = filterReader;
    this.projectionReaders = projectionReaders;
    this.iter = iter;
  }

  @Override
  public int eval() {
    int n = filterReader.evalNextBatch();
    // When the filter reader yields zero rows, the projection readers are not advanced at all and
    // 0 is returned.
    if (n != 0) {
      for (ColumnReader columnReader : projectionReaders) {
        int newN = columnReader.evalNextBatch();
        if (n != newN) {
          throw new IllegalStateException(String.format("not all columns return the same number of rows: expected %d, actual %d", n, newN));
        }
      }
    }
    return n;
  }

  @Override
  public void close() throws Exception {

    // The filter reader, its page iterator and all projection readers are handed to
    // AutoCloseables.close together.
    List<AutoCloseable> closeables = Lists.newArrayList();
    closeables.add(filterReader);
    closeables.add(iter);
    closeables.addAll(projectionReaders);
    AutoCloseables.close(closeables);
  }
}
