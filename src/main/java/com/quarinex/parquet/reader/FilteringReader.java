/*
 * Builds per-row-group readers that evaluate a filter on one column and read the projected columns
 * in step with it. The filter column's pages are opened with the filter and read by a filtering
 * column reader. Each projection column's pages are opened without a filter and read by a
 * delta-filtering reader. The filter reader and every projection reader receive the same deltas
 * vector, which getDeltas also exposes. Setup time for each row group is added to the shared
 * Metrics.
 */
package com.quarinex.parquet.reader;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.metadata.ColumnMetadata;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.vector.SimpleIntVector;

public class FilteringReader implements ReaderFactory {

  private final ParquetFilter filter;
  private final OutputColumn filterColumn;
  private final List<OutputColumn> projectionColumns;
  /**
   * One vector is shared by every reader this factory creates, for every row group.
   */
  private final SimpleIntVector deltas;
  private final PageReader pageReader;
  private final ColumnReaderFactory columnReaderFactory;
  private final Metrics metrics;

  public FilteringReader(
    PageReader pageReader,
    ColumnReaderFactory columnReaderFactory,
    ParquetFilter filter,
    OutputColumn filterColumn,
    List<OutputColumn> projectionColumns,
    Metrics metrics,
    SimpleIntVector deltas) {
    this.pageReader = pageReader;
    this.columnReaderFactory = columnReaderFactory;
    this.filter = filter;
    this.filterColumn = filterColumn;
    this.projectionColumns = projectionColumns;
    this.metrics = metrics;
    this.deltas = deltas;
  }

  @Override
  public FilteringRowGroupReader newRowGroupReader(RowGroupMetadata rowGroupMetadata) throws IOException {
    long t0 = System.nanoTime();
    PageIterator filterPages;
    ColumnReader filterReader;
    {
      FullColumnDescriptor filterColPath = filterColumn.getPath();
      ColumnMetadata filterColumnMetadata = rowGroupMetadata.getColumnChunk(filterColPath);
      // Only the filter column's pages are opened with the filter; projection columns pass null.
      filterPages = pageReader.openPageIterator(filterColumnMetadata, filter);
      Metrics.ColMetrics filterColMetrics = metrics.getMetricsForCol(filterColPath);
      filterReader = columnReaderFactory.getFilteringReader(filterPages, filter, filterColumn.getVector(), deltas, filterColMetrics);
    }
    List<ColumnReader> projectionReaders = new ArrayList<>();
    for (OutputColumn projectionColumn : projectionColumns) {
      FullColumnDescriptor projectionPath = projectionColumn.getPath();
      Metrics.ColMetrics colMetrics = metrics.getMetricsForCol(projectionPath);
      ColumnMetadata columnMetadata = rowGroupMetadata.getColumnChunk(projectionPath);
      PageIterator projectionColumnPages = pageReader.openPageIterator(columnMetadata, null);
      ColumnReader reader = columnReaderFactory.getDeltaFilteringReader(projectionColumnPages, deltas, projectionColumn, colMetrics, columnMetadata.isTimeStamp96());
      projectionReaders.add(reader);
    }
    long t1 = System.nanoTime();
    metrics.addReaderInit(t1 - t0);
    // The returned reader closes the filter page iterator and all column readers. This factory
    // keeps the page reader, which its own close() releases.
    return new FilteringRowGroupReader(filterPages, filterReader, projectionReaders);
  }

  @Override
  public SimpleIntVector getDeltas() {
    return deltas;
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageReader);
  }
}
