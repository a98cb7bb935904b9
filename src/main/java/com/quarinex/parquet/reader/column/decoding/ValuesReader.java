/*
 * Base of the decoding readers: ValuesReaderCreator picks a subclass per page, initFromPage points
 * it at the page, and each subclass defines skip for its layout.
 */
package com.quarinex.parquet.reader.column.decoding;

import com.quarinex.parquet.reader.column.RLEBPDecoder;

import io.netty.buffer.ArrowBuf;

/**
 * Reads the values part of a page, which starts at an offset of the page buffer. Page readers take
 * the buffer and the offset of the next value, read values themselves and hand the offset after
 * them back through setValueOffset.
 */
public abstract class ValuesReader {

  protected ArrowBuf buffer;
  /**
   * A byte offset for most readers, but BooleanValuesReader counts values here.
   */
  protected int offset;

  /**
   * Starts reading the valueCount values of page at offset.
   */
  public void initFromPage(int valueCount, ArrowBuf page, int offset) {
    this.buffer = page;
    this.offset = offset;
  }

  public ArrowBuf getUnderlying() {
    return buffer;
  }

  /**
   * Where the next value starts.
   */
  public int getOffset() {
    return offset;
  }

  public void setValueOffset(int offset) {
    this.offset = offset;
  }

  /**
   * Moves past the next count values.
   */
  public abstract void skip(int count);

  /**
   * The ids of a dictionary encoded page, null for a page of values.
   */
  public RLEBPDecoder getDictionaryIdDecoder() {
    // DictionaryIdsValuesReader returns its id decoder; the plain readers keep null.
    return null;
  }
}
