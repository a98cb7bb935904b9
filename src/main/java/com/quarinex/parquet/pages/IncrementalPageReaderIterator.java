/*
 * Reads a column chunk by parsing page headers straight from the stream, one page per next call.
 * Each call builds page metadata from the header, the running first-value index and the page
 * statistics. It then loads the still-compressed body, which getPage hands to the base class for
 * decoding. With a shared stream the iterator keeps its own position and seeks back to it before
 * every read.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.metadata.DictionaryPageMetadata;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.PageMetadata;
import com.quarinex.parquet.reader.metadata.Stats;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.PageType;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.CodecFactory;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;

public class IncrementalPageReaderIterator extends BaseReaderIterator implements PageReaderIterator {

  private final boolean dictionaryEncoded;

  /**
   * Index of the first value of the next page, summed over the pages read. Once it reaches the
   * chunk's value count, no pages remain.
   */
  private int firstValue = 0;

  // state
  private ArrowBuf compressedPage;
  private PageMetadata pageMetadata;
  private DictionaryPage dictionaryPage;
  /**
   * Position of the next header. It is used only with a shared stream, because other iterators may
   * move that stream between calls.
   */
  private long pos;

  public IncrementalPageReaderIterator(
      ColumnChunkMetaData metadata,
      boolean dictionaryEncoded,
      FullColumnDescriptor descriptor,
      CodecFactory codecFactory,
      BufferAllocator allocator,
      FSDataInputStream in,
      boolean useSingleStream
      )  throws IOException {
    super(metadata, descriptor, codecFactory, allocator, in, useSingleStream);
    this.dictionaryEncoded = dictionaryEncoded;
    final long offset;
    if (dictionaryEncoded && metadata.getDictionaryPageOffset() != 0) {
       offset = metadata.getDictionaryPageOffset();
    } else {
      // no dictionary page offset known, start at the first data page.
      offset = metadata.getFirstDataPageOffset();
    }
    if(useSingleStream){
      this.pos = offset;
    }else{
      in.seek(offset);
    }
  }

  @Override
  public boolean next() throws IOException {
    // Releases any body loaded by the previous call that getPage did not take.
    closePages();
    try{
      if(useSingleStream){
        in.seek(pos);
      }

      if (firstValue >= this.metadata.getValueCount()) {
        return false;
      }
      PageHeader pageHeader = Util.readPageHeader(in);

      if (pageHeader.getType() == PageType.DICTIONARY_PAGE) {
        DictionaryPageMetadata metadata = new DictionaryPageMetadata(null, pageHeader);
        DictionaryPage dictionaryPage = renderDictionaryAtCurrentPosition(metadata);
        // Only the first dictionary page is kept; a later one is decoded and then released at
        // once.
        if (this.dictionaryPage == null) {
          this.dictionaryPage = dictionaryPage;
        } else {
          dictionaryPage.getBuffer().release();
        }

        // After the dictionary body, the next header read is taken as the data page header.
        pageHeader = Util.readPageHeader(in);
      }

      @SuppressWarnings("deprecation")
      Statistics<?> stats = ParquetMetadataConverter.fromParquetStatistics(pageHeader.data_page_header.getStatistics(),
          this.metadata.getType());
      Stats statsObj = new Stats(columnDescriptor.getType(), stats);
      int values = pageHeader.data_page_header.getNum_values();
      long nulls = stats.getNumNulls();

      pageMetadata = new PageMetadata(firstValue, values, (int) nulls, null, statsObj, pageHeader);
      // For example, pages of 100 and 50 values get first indices 0 and 100, and the counter ends
      // at 150.
      firstValue += values;

      compressedPage = allocator.buffer(pageMetadata.getPageHeader().getCompressed_page_size());
      readFully(compressedPage, pageMetadata.getPageHeader().getCompressed_page_size());
      return true;
    }finally{
      // The position is saved even when returning false, so the saved shared-stream position
      // always matches what was consumed.
      pos = in.getPos();
    }
  }


  @Override
  public DictionaryPage getDictionaryPage() throws IOException {
    Preconditions.checkState(dictionaryEncoded);

    if (dictionaryPage != null) {
      return dictionaryPage;
    }

    final long dictionaryPageOffset;
    if(metadata.getDictionaryPageOffset() == 0) {
      dictionaryPageOffset = metadata.getFirstDataPageOffset();
    } else {
      dictionaryPageOffset = metadata.getDictionaryPageOffset();
    }

    // With a shared stream the position need not be restored, because next seeks back to its saved
    // position before reading.
    if(useSingleStream){
      in.seek(dictionaryPageOffset);
      dictionaryPage = readPage();
      return dictionaryPage;
    }

    // A private stream is this iterator's cursor, so it is moved back afterwards and next
    // continues from where it stopped.
    final long pos = in.getPos();
    final boolean needsSeek = pos != dictionaryPageOffset;
    if (needsSeek) {
      in.seek(dictionaryPageOffset);
    }

    dictionaryPage = readPage();

    if (needsSeek) {
      in.seek(pos);
    }
    return dictionaryPage;
  }

  private DictionaryPage readPage() throws IOException {
    final PageHeader pageHeader = Util.readPageHeader(in);
    final DictionaryPageMetadata metadata = new DictionaryPageMetadata(null, pageHeader);
    return renderDictionaryAtCurrentPosition(metadata);
  }

  @Override
  public PageMetadata getMetadata() {
    return Preconditions.checkNotNull(pageMetadata);
  }

  @Override
  public Page getPage() throws IOException {
    Preconditions.checkArgument(compressedPage != null);
    boolean success = false;
    try{
      final Page page = renderDataPage(compressedPage, this.pageMetadata);
      success = true;
      return page;
    }finally{
      if(decompressor == null && !success) {
        // Without a decompressor the page blocks would have held the compressed page. When
        // decompressing, renderDataPage has released it already.
        compressedPage.release();
      }
      // The body now belongs to renderDataPage and its page. Clearing the field keeps closePages
      // from releasing it again and makes a second getPage fail the precondition.
      compressedPage = null;
    }
  }

  private void closePages() {
    this.pageMetadata = null;
    if (compressedPage != null) {
      compressedPage.release();
      compressedPage = null;
    }
  }

  @Override
  public void close() throws Exception {
    super.close();
    closePages();
  }

}
