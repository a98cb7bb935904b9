package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.metadata.DictionaryPageMetadata;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.Interval;
import com.quarinex.parquet.reader.metadata.PageMetadata;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Iterator;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.parquet.hadoop.CodecFactory;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;

/**
 * Page reader iterator that uses pages metadata to locate where pages start.
 * <p>
 * When the next page starts shortly after the current stream position, the gap is read along with
 * the page instead of seeking (see {@link #NO_SEEK_TOLERANCE}).
 */
public class SmartPRI extends BaseReaderIterator {

  /**
   * Largest forward gap read through instead of seeked over.
   */
  private static final int NO_SEEK_TOLERANCE = 64 * 1024; // 64K
  private final DictionaryPageMetadata dictionary;

  private final Iterator<PageMetadata> pagesMetadata;

  private PageMetadata pageMetadata;

  public SmartPRI(
      ColumnChunkMetaData metaData,
      FullColumnDescriptor descriptor,
      CodecFactory codecFactory,
      BufferAllocator allocator,
      FSDataInputStream in,
      Iterator<PageMetadata> pagesMetadata,
      DictionaryPageMetadata dictionary,
      boolean useSingleStream)
      throws IOException {
    super(metaData, descriptor, codecFactory, allocator, in, useSingleStream);
    this.pagesMetadata = pagesMetadata;
    this.dictionary = dictionary;
  }

  @Override
  public boolean next() throws IOException {
    if (pagesMetadata.hasNext()) {
      pageMetadata = pagesMetadata.next();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public PageMetadata getMetadata() {
    // Fails until next() has returned true once. After the iterator is exhausted, the last page's
    // metadata is kept.
    return Preconditions.checkNotNull(pageMetadata);
  }

  @Override
  public DictionaryPage getDictionaryPage() throws IOException {
    // Always seeks to the dictionary offset, so the stream position left by earlier pages doesn't
    // matter.
    DictionaryPageMetadata metadata = dictionary;
    Interval pageData = metadata.getPageData();
    in.seek(pageData.getOffset());
    return renderDictionaryAtCurrentPosition(metadata);
  }

  @Override
  public Page getPage() throws IOException {
    long currentPos = in.getPos();
    PageMetadata metadata = pageMetadata;
    Interval pageData = metadata.getPageData();
    long seekDelta = pageData.getOffset() - currentPos;
    final int start;
    // Seek only when the page lies behind the stream, is 64K or more ahead, or a single stream is
    // shared. Otherwise the gap is read and dropped, since that costs less than a seek.
    if (!useSingleStream && seekDelta < NO_SEEK_TOLERANCE && seekDelta >= 0) {
      start = (int) seekDelta;
    } else {
      start = 0;
      in.seek(pageData.getOffset());
    }
    // start is below 64K here, so the sum fits in an int for any page length that fits.
    int toRead = start + pageData.getLength();
    ArrowBuf compressed = allocator.buffer(toRead);
    readFully(compressed, toRead);
    // The slice is the page's own bytes without the leading gap. Example: stream at 1,000, page at
    // 5,000 with length 200 gives start 4,000, a 4,200-byte read, and a slice over [4,000, 4,200).
    ArrowBuf shifted = compressed.slice(start, pageData.getLength());
    boolean success = false;
    try {
      final Page renderedPage = renderDataPage(shifted, metadata);
      success = true;
      return renderedPage;
    } finally {
      // Without a decompressor, the rendered page holds a reference to the "shifted"; with one,
      // renderDataPage has released it already. If we are in an error state, no page was rendered
      // and we need to release the compressed buffer.
      if (decompressor == null && !success) {
        shifted.release();
      }
    }
  }
}
