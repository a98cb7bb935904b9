/*
 * Keeps 64-bit integer values at or below one configured bound, which is stored in rangeStart. The
 * static evaluate methods test values read straight from a buffer, matches tests one boxed Long,
 * and mayMatch asks column statistics. All three apply the same inclusive bound, so a value equal
 * to the bound passes on every path.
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

/**
 * Filter on Bigint type
 */
@JsonTypeName("BigIntLte")
public class BigIntLteFilter implements ParquetFilter {
  public final long rangeStart;
  public final long rangeEnd;

  @JsonCreator
  public BigIntLteFilter(@JsonProperty("value") final long value) {
    rangeStart = value;
    rangeEnd = value;
    getRange();
  }

  public long getValue() {
    return rangeStart;
  }

  @Override
  public ParquetFilter withAllocator(BufferAllocator allocator) {
    return this;
  }

  @Override
  public void close() {
  }

  /**
   * Reads the long at inOffset and writes it to out only when it does not exceed rangeStart. The
   * result is 8, the byte width read, and it is negated when the value is dropped. With rangeStart
   * 10, a stored 10 gives 8 and 11 gives -8.
   */
  public static int evaluate(ArrowBuf in, int inOffset, long rangeStart, long rangeEnd, NullableBigIntVector.Mutator out, int outIndex) {
    long value = ValueReaders.getBigInt(in, inOffset);
    if (value <= rangeStart) {
      out.set(outIndex, value);
      return 8;
    }
    return -8;
  }

  public static int evaluate(ArrowBuf in, int inOffset, long rangeStart, long rangeEnd, NullableBigIntVector.Mutator out) {
    long value = ValueReaders.getBigInt(in, inOffset);
    // Returns 1 or 0 for the value at inOffset; out is never written.
    return value <= rangeStart ? 1 : 0;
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
    return Range.atMost(rangeStart);
  }

  @Override
  public boolean matches(Object value) {
    if (value instanceof Long) {
      return getRange().contains((Long) value);
    }
    // Null is not a Long, so it reaches getClass and throws NullPointerException.
    throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
  }

  @Override
  public boolean mayMatch(final Stats stats) {
    return stats.intersects(getRange(), CompleteType.BIGINT, DateBehavior.NORMAL);
  }
}
