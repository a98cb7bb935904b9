/*
 * Fallback entry points for building and evaluating filters that never return a result. Every
 * method throws UnsupportedOperationException with a message naming the inputs it was given: the
 * value and operation for creation, the value pair and open flags for ranges, or the filter and
 * mutator for evaluation.
 */
package com.quarinex.parquet.reader.filter;

import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.vector.ValueVector;

public class FilterFallback {
  static public ParquetFilter generateFilter(Object value, String op) {
    // A null value makes getClass() throw NullPointerException before this message is
    // built.
    throw new UnsupportedOperationException(String.format("Unable to create filter for value %s of type %s for " +
        "operation %s.", value, value.getClass(), op));
  }

  static public ParquetFilter generateBetween(Object value1, Object value2,
                                              boolean openStart, boolean openEnd) {
    // The message calls getClass on both values, so a null value1 or value2 throws
    // NullPointerException instead.
    throw new UnsupportedOperationException(String.format("Unable to create filter for values %s, %s of types %s, %s " +
        "for start %s.", value1, value2, value1.getClass(), value2.getClass(),
      openStart+" - "+openEnd));
  }

  static public int evaluate(ArrowBuf in, int inOffset, ParquetFilter filter, ValueVector.Mutator mutator,
                             int outputIndex) {
    // A null filter or mutator is printed as "null" by %s, so this always ends in
    // UnsupportedOperationException.
    throw new UnsupportedOperationException(String.format("Unable to evaluate filter for filter %s and mutator %s", filter, mutator));
  }

  static public int evaluate(ArrowBuf in, int inOffset, ParquetFilter filter, ValueVector.Mutator mutator) {
    throw new UnsupportedOperationException(String.format("Unable to evaluate filter for filter %s and mutator %s", filter, mutator));
  }

  static public int evaluate(ValuesReader in, int inOffset, ParquetFilter filter, ValueVector.Mutator mutator,
                            int outputIndex) {
    // Same failure as the ArrowBuf overloads, here for input that arrives through a ValuesReader.
    throw new UnsupportedOperationException(String.format("Unable to evaluate filter for filter %s and mutator %s", filter, mutator));
  }


}
