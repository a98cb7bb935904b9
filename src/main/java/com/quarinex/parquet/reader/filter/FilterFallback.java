package com.quarinex.parquet.reader.filter;

import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.vector.ValueVector;

/**
 * Every method here throws UnsupportedOperationException, and nothing in this class builds or
 * evaluates a filter.
 */
public class FilterFallback {
  static public ParquetFilter generateFilter(Object defaultValue, String op) {
    // A null defaultValue makes getClass() throw NullPointerException before this message is
    // built.
    throw new UnsupportedOperationException(String.format("Unable to create filter for value %s of type %s for " +
        "operation %s.", defaultValue, defaultValue.getClass(), op));
  }

  static public ParquetFilter generateBetween(Object defaultValue1, Object defaultValue2,
                                              boolean start, boolean end) {
    // The flags are shown joined, as in "for start true - false". A null in either value throws
    // NullPointerException here instead.
    throw new UnsupportedOperationException(String.format("Unable to create filter for values %s, %s of types %s, %s " +
        "for start %s.", defaultValue1, defaultValue2, defaultValue1.getClass(), defaultValue2.getClass(),
      start+" - "+end));
  }

  /**
   * The evaluate overloads never return normally, whatever buffer, offset or mutator is passed.
   */
  static public int evaluate(ArrowBuf in, int inOffset, ParquetFilter filter, ValueVector.Mutator vector,
                             int outputIndex) {
    throw new UnsupportedOperationException(String.format("Unable to evaluate filter for filter %s and mutator %s", filter, vector));
  }

  static public int evaluate(ArrowBuf in, int inOffset, ParquetFilter filter, ValueVector.Mutator vector) {
    throw new UnsupportedOperationException(String.format("Unable to evaluate filter for filter %s and mutator %s", filter, vector));
  }

  static public int evaluate(ValuesReader in, int inOffset, ParquetFilter filter, ValueVector.Mutator vector,
                            int outputIndex) {
    throw new UnsupportedOperationException(String.format("Unable to evaluate filter for filter %s and mutator %s", filter, vector));
  }


}
