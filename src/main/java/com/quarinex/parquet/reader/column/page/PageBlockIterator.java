package com.quarinex.parquet.reader.column.page;

import com.quarinex.parquet.pages.Page;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.parquet.format.Encoding;

/**
 * An iterator of value blocks of a Page. A block is defined when the value we are iterating is repeated. If the value
 * isn't repeated, a block is defined as the value itself.
 *
 */
public class PageBlockIterator implements AutoCloseable {

  private final Page page;
  private final RLEBPDecoder dlDecoder;
  private final ValuesReader valuesDecoder;
  private int remainingValueCount = 0;

  public PageBlockIterator(Page page) {
    this.page = Preconditions.checkNotNull(page);
    // A page with a zero value count has no blocks, so hasNextBlock is false from the start.
    this.remainingValueCount = page.getMetadata().getValueCount();
    this.dlDecoder = page.getDefinitionLevels();
    this.valuesDecoder = page.getValues();
  }

  /**
   * Whether the page still contains more block(s).
   */
  public boolean hasNextBlock() {
    return remainingValueCount > 0;
  }

  /**
   * Returns the block's mode, RLEBPDecoder.MODE_RLE or MODE_PACKED, and advances the iterator.
   */
  public int readNextBlock() throws IOException {
    Preconditions.checkState(hasNextBlock(), "Invalid invocation. No more blocks left");
    // The page budget drops by the decoder's count after the header is read, not by the returned
    // mode. hasNextBlock turns false once those counts add up to the page's value count.
    final int mode = dlDecoder.readHeader();
    remainingValueCount -= dlDecoder.getCount();
    return mode;
  }

  public RLEBPDecoder getDlDecoder() {
    return dlDecoder;
  }

  public ValuesReader getValuesDecoder() {
    return valuesDecoder;
  }

  public boolean isPageDictionaryEncoded() {
    return page.getMetadata().getPageHeader().getData_page_header().getEncoding() == Encoding.PLAIN_DICTIONARY;
  }

  public int size() {
    return page.getMetadata().getValueCount();
  }

  @Override
  public void close() {
    // Closing the iterator closes the page it wraps.
    page.close();
  }
}
