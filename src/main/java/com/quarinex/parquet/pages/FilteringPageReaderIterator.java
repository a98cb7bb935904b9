/*
 * Wraps a page iterator and skips pages whose statistics show the filter cannot match, recording
 * each one in the column metrics. Every other call goes straight to the delegate, which stays
 * positioned on the accepted page.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.metadata.PageMetadata;
import com.quarinex.parquet.reader.metadata.Stats;

import java.io.IOException;

public class FilteringPageReaderIterator implements PageReaderIterator {
  private final ParquetFilter filter;
  private final PageReaderIterator delegate;
  private final Metrics.ColMetrics metrics;

  public FilteringPageReaderIterator(ParquetFilter filter, PageReaderIterator delegate, Metrics.ColMetrics metrics) {
    this.filter = filter;
    this.delegate = delegate;
    this.metrics = metrics;
  }

  @Override
  public boolean next() throws IOException {
    while (delegate.next()) {
      Stats statistics = getMetadata().getPageStats();
      // A page without statistics cannot be ruled out, so it is kept.
      if (statistics.noStatsAvailable() || filter.mayMatch(statistics)) {
        return true;
      }
      // Counts the compressed bytes and values passed over before the loop advances the delegate.
      metrics.addSkippedPage(getMetadata().getPageHeader().getCompressed_page_size(), getMetadata().getValueCount());
    }
    return false;
  }

  @Override
  public PageMetadata getMetadata() {
    return delegate.getMetadata();
  }

  @Override
  public Page getPage() throws IOException {
    return delegate.getPage();
  }

  @Override
  public DictionaryPage getDictionaryPage() throws IOException {
    return delegate.getDictionaryPage();
  }

  @Override
  public void close() throws Exception {
    delegate.close();
  }
}
