/*
 * Keeps int values at or above a fixed bound, checking one value at a time from a raw buffer or
 * checking column statistics. The bound is stored in rangeStart, with rangeEnd as a copy. getRange
 * turns it into the Guava Range shared by matches and mayMatch. The static evaluate methods read
 * no field, so the caller must supply the bound.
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
import org.apache.arrow.vector.NullableIntVector;

@JsonTypeName("IntGte")
public class IntGteFilter implements ParquetFilter {
    public final int rangeStart;
    public final int rangeEnd;

    /**
     * atLeast accepts any int, so the validation call cannot throw. With Integer.MIN_VALUE every
     * int passes.
     */
    @JsonCreator
    public IntGteFilter(@JsonProperty("value") int rangeStart) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeStart;

        // Validate the range is valid.
        getRange();
    }

    @Override
    public ParquetFilter withAllocator(BufferAllocator allocator) {
        return this;
    }

    @Override
    public void close() {
    }

    public int getValue() {
        return rangeStart;
    }

    /**
     * With compValue 5, input 5 is written to out and returns 4, the byte width of an int. Input 4
     * returns -4 and nothing is written.
     */
    public static int evaluate(ArrowBuf in, int inOffset, int compValue, int notUsed, NullableIntVector.Mutator out, int outIndex) {
        int inVal = ValueReaders.getInt(in, inOffset);
        if (inVal >= compValue) {
            out.set(outIndex, inVal);
            return 4;
        }
        return -4;
    }

    /**
     * Same test without writing: returns 1 when the value passes and 0 otherwise.
     */
    public static int evaluate(ArrowBuf in, int inOffset, int compValue, int notUsed, NullableIntVector.Mutator out) {
        int inVal = ValueReaders.getInt(in, inOffset);
        return inVal >= compValue ? 1: 0;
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
    public Range<Integer> getRange() {
        return Range.atLeast(rangeStart);
    }

    @Override
    public boolean matches(Object value) {
        if(value instanceof Integer) {
            return getRange().contains((Integer) value);
        } else {
            throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
        }
    }

    /**
     * The statistics are checked against [rangeStart, +inf) as INT with NORMAL date behavior, and
     * the answer comes entirely from Stats.intersects.
     */
    @Override
    public boolean mayMatch(Stats stats) {
        return stats.intersects(getRange(), CompleteType.INT, DateBehavior.NORMAL);
    }
}
