/*
 * Holds a pair of SentinelValue bounds and offers static evaluate overloads that read either from
 * an ArrowBuf at a given offset or from a BooleanValuesReader. Each overload hands
 * Filters.evaluate the output mutator and, in two of the three, an output index. Every overload
 * takes its filter from rangeStart only; rangeEnd is used solely in an assertion that both bounds
 * share the same filter object.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.filter.Filters;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.vector.ValueVector;

public class GenericFilter {

  public final SentinelValue rangeStart;
  public final SentinelValue rangeEnd;

  /**
   * Always reports zero; nothing in this class computes a size.
   */
  public int getSize() {
    return 0;
  }

  public GenericFilter(SentinelValue rangeStart, SentinelValue rangeEnd) {
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
  }

  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      SentinelValue rangeStart,
      SentinelValue rangeEnd,
      ValueVector.Mutator mutator,
      int outputIndex) {
    assert rangeStart.filter == rangeEnd.filter;
    return Filters.evaluate(in, inOffset, rangeStart.filter, mutator, outputIndex);
  }

  public static int evaluate(
      BooleanValuesReader reader,
      int inOffset,
      SentinelValue rangeStart,
      SentinelValue rangeEnd,
      ValueVector.Mutator mutator,
      int outputIndex) {
    assert rangeStart.filter == rangeEnd.filter;
    return Filters.evaluate(reader, inOffset, rangeStart.filter, mutator, outputIndex);
  }

  public static int evaluate(
      ArrowBuf in,
      int inOffset,
      SentinelValue rangeStart,
      SentinelValue rangeEnd,
      ValueVector.Mutator mutator) {
    assert rangeStart.filter == rangeEnd.filter;
    return Filters.evaluate(in, inOffset, rangeStart.filter, mutator);
  }
}
