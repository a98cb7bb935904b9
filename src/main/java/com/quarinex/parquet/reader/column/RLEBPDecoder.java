/*
 * Shared interface of the level and id decoders: RLEBPDecoderReal decodes stored runs,
 * RLEBPDecoderRequired stands in for a required column's absent levels, and
 * DictionaryIdsValuesReader hands one out for its ids.
 */
package com.quarinex.parquet.reader.column;

import java.io.IOException;

/**
 * Walks a run of levels or dictionary ids at a time. readHeader moves to the next run and tells its
 * mode: an RLE run repeats getRLEValue() getCount() times; a bit-packed run holds getCount() values
 * that unpack or read8PackedValues hand out. A bit-packed run comes in blocks of at most 1016
 * values, the size of the callers' arrays, so a long run takes several headers.
 */
public abstract class RLEBPDecoder {

  /**
   * These are also the mode numbers that ReaderTimer records metrics under.
   */
  public static final int MODE_RLE = 0;
  public static final int MODE_PACKED = 1;

  /**
   * Moves to the next run and returns its mode, MODE_RLE or MODE_PACKED.
   */
  public abstract int readHeader() throws IOException;

  /**
   * Number of values in the current run.
   */
  public abstract int getCount();

  /**
   * The value repeated by the current RLE run.
   */
  public abstract int getRLEValue();

  /**
   * Unpacks the whole current bit-packed run into values, eight at a time from index 0, and returns
   * its value count.
   */
  public abstract int unpack(int[] values) throws IOException;

  /**
   * Unpacks the next eight values of the current bit-packed run into values from offset on.
   */
  public abstract void read8PackedValues(int[] values, int offset) throws IOException;

  /**
   * Bits per value: 1 for a required column, else the page's width.
   */
  public abstract int getValueBitWidth();
}
