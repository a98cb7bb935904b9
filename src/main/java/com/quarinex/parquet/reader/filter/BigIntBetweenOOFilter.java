/*
 * Filters BIGINT values strictly between start and end, with neither end included. The static
 * evaluate methods compare one long from an ArrowBuf with bounds the caller passes in, while
 * matches and mayMatch use the Guava open Range built from the fields; both apply the same
 * exclusive test.
 */
package com.quarinex.parquet.reader.filter;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.column.generics.ValueReaders;
import com.quarinex.parquet.reader.metadata.Stats;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Range;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;

@JsonTypeName("BigIntBetweenOO")
public class BigIntBetweenOOFilter implements ParquetFilter {

  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public BigIntBetweenOOFilter(@JsonProperty("start") long rangeStart,
                               @JsonProperty("end") long rangeEnd) {
    // Guava rejects an open range with equal ends, so building it here throws
    // IllegalArgumentException whenever start is not below end; bounds 5 and 6 are accepted yet
    // match no long.
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;

    // Ensure we are properly initialized.
    this.getRange();
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * On a match the value is set in the mutator at outputIndex and 8 is returned, else -8 with
   * nothing written. With bounds 5 and 10, inputs 6 through 9 match while 5 and 10 do not.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableBigIntVector.Mutator mutator, int outputIndex) {
    final long actual = ValueReaders.getBigInt(in, inOffset);
    if (expected1 < actual && expected2 > actual) {
      mutator.set(outputIndex, actual);
      return 8;
    } else {
      return -8;
    }
  }

  /**
   * Same test without writing: the mutator is unused and the result is 1 or 0.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long expected1, long expected2, NullableBigIntVector.Mutator mutator) {
    final long actual = ValueReaders.getBigInt(in, inOffset);
    if (expected1 < actual && expected2 > actual) {
      return 1;
    } else {
      return 0;
    }
  }

  public long getStart() {
    return rangeStart;
  }

  public long getEnd() {
    return rangeEnd;
  }

  @Override
  public ParquetFilter toCorrupt() {
    return this;
  }

  @Override
  public ParquetFilter toPotentialCorrupt() {
    return this;
  }

  @Override
  public ParquetFilter to96() {
    return this;
  }

  @JsonIgnore
  public Range<Long> getRange() {
    return Range.open(rangeStart, rangeEnd);
  }

  /**
   * Only Long arguments are accepted; any other type throws UnsupportedOperationException.
   */
  @Override
  public boolean matches(Object obj) {
    if (obj instanceof Long){
      return getRange().contains((Long)obj);
    }else{
      throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }
  }

  @Override
  public boolean mayMatch(Stats stats) {
    return stats.intersects(getRange(), CompleteType.BIGINT, DateBehavior.NORMAL);
  }
}
