/*
 * Builds per-row-group readers that read every requested column without filtering. For each output
 * column it finds the column chunk in the row group, opens its pages with no filter and wraps them
 * in a simple column reader that shares that column's ColMetrics. SimpleRowGroupReader then
 * advances these readers together. Setup time is added to the shared Metrics.
 */
package com.quarinex.parquet.reader;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.column.generics.SimpleCountReader;
import com.quarinex.parquet.reader.metadata.ColumnMetadata;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.vector.SimpleIntVector;

public class SimpleReader implements ReaderFactory {

  private final List<OutputColumn> columns;
  private final PageReader pageReader;
  private final ColumnReaderFactory columnReaderFactory;
  private final Metrics metrics;

  public SimpleReader(
      PageReader pageReader,
      ColumnReaderFactory columnReaderFactory,
      List<OutputColumn> columns,
      Metrics metrics) {
    this.pageReader = pageReader;
    this.columnReaderFactory = columnReaderFactory;
    this.columns = columns;
    this.metrics = metrics;
  }

  @Override
  public SimpleRowGroupReader newRowGroupReader(RowGroupMetadata rowGroupMetadata) throws IOException {
    long t0 = System.nanoTime();
    List<ColumnReader> readers = new ArrayList<>();
    for (OutputColumn outputColumn : columns) {
      ColumnMetadata column = rowGroupMetadata.getColumnChunk(outputColumn.getPath());
      PageIterator pages = pageReader.openPageIterator(column, null);
      Metrics.ColMetrics colMetrics = metrics.getMetricsForCol(outputColumn.getPath());
      ColumnReader reader = columnReaderFactory.getSimpleReader(pages, outputColumn, colMetrics, column.isTimeStamp96());
      readers.add(reader);
    }
    // Without projected columns, only the row count is produced.
    if (columns.isEmpty()) {
      // The count reader gets the row group's row count and the factory's max evaluation count, so
      // eval still returns row counts when no column is read.
      readers.add(new SimpleCountReader(null, null, columnReaderFactory.getMaxEvalCount(), null, rowGroupMetadata.getRowCount()));
    }
    long t1 = System.nanoTime();
    metrics.addReaderInit(t1 - t0);
    return new SimpleRowGroupReader(readers);
  }

  @Override
  public SimpleIntVector getDeltas() {
    // Only FilteringReader has a deltas vector; calling this always throws.
    throw new UnsupportedOperationException("Deltas can be provided only by FilteringReader");
  }

  @Override
  public void close() throws Exception {
    // Only the page reader is closed here; each row group reader closes its own column readers.
    AutoCloseables.close(pageReader);
  }
}
