/*
 * Ids are decoded by an RLEBPDecoderReal built for each page; the base class keeps the page and
 * offset, so getUnderlying still returns the page.
 */
package com.quarinex.parquet.reader.column.decoding;

import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.RLEBPDecoderReal;

import io.netty.buffer.ArrowBuf;

/**
 * The values part of a dictionary encoded data page: one byte giving the bit width of the ids,
 * then the ids in the RLE/bit-packed hybrid. Page readers take the ids from the decoder and the
 * values from the column's dictionary.
 */
final class DictionaryIdsValuesReader extends ValuesReader {

  private RLEBPDecoder idDecoder;

  @Override
  public void initFromPage(int valueCount, ArrowBuf page, int offset) {
    super.initFromPage(valueCount, page, offset);
    // Width 0 gives every id as 0.
    final int bitWidth = page.getByte(offset) & 0xFF;
    final int idsStart = offset + 1;
    // The ids run from after the width byte to the page's writer index, and valueCount caps how
    // many the decoder returns.
    idDecoder = new RLEBPDecoderReal(bitWidth, page.nioBuffer(idsStart, page.writerIndex() - idsStart), valueCount);
  }

  @Override
  public void skip(int count) {
    throw new UnsupportedOperationException("Dictionary ids are skipped through their decoder");
  }

  @Override
  public RLEBPDecoder getDictionaryIdDecoder() {
    return idDecoder;
  }
}
