/*
 * Walks a column chunk's pages for a reader that advances in units of values. hasNextPage passes
 * over whole pages that the requested skip count covers and wraps the first remaining page in a
 * PageBlockIterator. It counts the values passed over, both here and by filtering layers below. It
 * holds the current block iterator and dictionary buffer until they are handed out or closed.
 */
package com.quarinex.parquet.pages;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.metadata.DictionaryPageMetadata;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.PageMetadata;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

/**
 * Centralizes lifecycle management for the various components of paging. A page iterator allows a user to unpack data
 * pages and apply filtering results to determine the next page that needs to be read. A page iterator releases its
 * resources on calling close. As a result, callers should ensure that all generated resources are independent of all
 * parent resources when closing.
 */
public class PageIterator implements AutoCloseable {
  private final FullColumnDescriptor columnDescriptor;
  private final PageReaderIterator pages;
  private PageBlockIterator currentPageBlockIterator;
  private ArrowBuf dictionaryPage;
  /**
   * Value index just past the last page seen, used to detect gaps left by pages removed below this
   * iterator.
   */
  private long nextPageFirstIndex = 0;
  private long skippedValues = 0;
  private final boolean dictionaryEncoded;
  private final Metrics.ColMetrics metrics;

  public PageIterator(FullColumnDescriptor columnDescriptor, PageReaderIterator pages, boolean dictionaryEncoded,
                      Metrics.ColMetrics metrics) {
    super();
    this.columnDescriptor = columnDescriptor;
    this.dictionaryEncoded = dictionaryEncoded;
    this.pages = pages;
    this.metrics = metrics;
  }

  public FullColumnDescriptor getColumnDescriptor() {
    return columnDescriptor;
  }

  public boolean isDictionaryEncoded() {
    return dictionaryEncoded;
  }

  public boolean hasNextPage(int valueCountToSkip) throws IOException {
    return nextPage(valueCountToSkip);
  }

  /**
   * Hands the block iterator to the caller, who then owns it; a second call returns null until the
   * next page is loaded.
   */
  public PageBlockIterator getNextPageBlockIterator() {
    PageBlockIterator toReturn = currentPageBlockIterator;
    currentPageBlockIterator = null;
    return toReturn;
  }

  public DictionaryPageMetadata getDictionaryPageMetadata() throws IOException {
    // getDictionaryDecoder must have run first, since only it sets dictionaryPage.
    Preconditions.checkNotNull(dictionaryPage);
    return pages.getDictionaryPage().getMetadata();
  }

  public ValuesReader getDictionaryDecoder() throws IOException {
    if (!isDictionaryEncoded()) {
      throw new IllegalStateException("this column is not dictionary encoded");
    }

    // Any buffer held from an earlier call is released before the new one is stored.
    if(dictionaryPage != null){
      dictionaryPage.close();
    }
    DictionaryPage page = pages.getDictionaryPage();
    dictionaryPage = page.getBuffer();

    return page.getValuesReader();
  }

  private boolean nextPage(int valueCountToSkip) throws IOException {
    // A block iterator the caller never took is closed before moving on.
    if(currentPageBlockIterator != null) {
      currentPageBlockIterator.close();
      currentPageBlockIterator = null;
    }
    while (pages.next()) {
      // Get the metadata, if we have to, materialize the page.
      PageMetadata nextPageMetadata = pages.getMetadata();
      // For example, skipping 250 values over pages of 100: the first two pages are passed over,
      // leaving 50 to skip, and the third page with 100 values is loaded.
      if (nextPageMetadata.getValueCount() >= valueCountToSkip) {
        final long start = System.nanoTime();
        currentPageBlockIterator = new PageBlockIterator(pages.getPage());
        metrics.addPageRead(nextPageMetadata.getPageHeader().getCompressed_page_size(), nextPageMetadata.getValueCount(), System.nanoTime() - start);
        // Adds the values of pages removed below: if the last page ended at index 100 and this one
        // starts at 300, 200 values were skipped there.
        skippedValues += nextPageMetadata.getFirstValueIndex() - nextPageFirstIndex;
        nextPageFirstIndex = nextPageMetadata.getFirstValueIndex() + nextPageMetadata.getValueCount();
        return true;
      } else {
        metrics.addSkippedPage(nextPageMetadata.getPageHeader().getCompressed_page_size(), nextPageMetadata.getValueCount());
        skippedValues += nextPageMetadata.getValueCount();
        nextPageFirstIndex = nextPageMetadata.getFirstValueIndex() + nextPageMetadata.getValueCount();
        valueCountToSkip -= nextPageMetadata.getValueCount();
      }
    }
    return false;
  }

  /**
   * Returns the count built up since the previous call and resets it to zero.
   */
  public long skippedValues() {
    long skipped = skippedValues;
    skippedValues = 0;
    return skipped;
  }

  @Override
  public void close() throws Exception {
    try{
      AutoCloseables.close(currentPageBlockIterator, dictionaryPage, pages);
    }finally{
      currentPageBlockIterator = null;
      dictionaryPage = null;
    }
  }

}
