/*
 * Keeps int values in the half-open interval [rangeStart, rangeEnd), with the lower bound included
 * and the upper bound excluded. It checks one value at a time from a raw buffer or checks column
 * statistics. getRange builds the Guava Range used by matches and mayMatch. The static evaluate
 * methods read no field, so the caller must supply the bounds.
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

@JsonTypeName("IntBetweenCO")
public class IntBetweenCOFilter implements ParquetFilter {
    public final int rangeStart;
    public final int rangeEnd;

    /**
     * Range.closedOpen rejects start > end with IllegalArgumentException. Equal bounds are
     * accepted and give an empty range, so (5, 5) matches nothing.
     */
    @JsonCreator
    public IntBetweenCOFilter(@JsonProperty("start") int rangeStart, @JsonProperty("end") int rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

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

    /**
     * With lower 3 and upper 7, input 3 is written to out and returns 4, the byte width of an int.
     * Input 7 returns -4 and is not written, because the upper test is strict.
     */
    public static int evaluate(ArrowBuf in, int inOffset, int lower, int upper, NullableIntVector.Mutator out, int outIndex) {
        int inVal = ValueReaders.getInt(in, inOffset);
        if (lower <= inVal && upper > inVal) {
            out.set(outIndex, inVal);
            return 4;
        }
        return -4;
    }

    /**
     * Same comparison without writing: returns 1 when the value passes and 0 otherwise.
     */
    public static int evaluate(ArrowBuf in, int inOffset, int lower, int upper, NullableIntVector.Mutator out) {
        int inVal = ValueReaders.getInt(in, inOffset);
        return lower <= inVal && upper > inVal ? 1: 0;
    }

    public int getStart() {
        return rangeStart;
    }

    public int getEnd() {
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

    /**
     * JsonIgnore keeps this derived value out of JSON output.
     */
    @JsonIgnore
    public Range<Integer> getRange() {
        return Range.closedOpen(rangeStart, rangeEnd);
    }

    @Override
    public boolean matches(Object value) {
        // Only an Integer is accepted, and other types throw UnsupportedOperationException. A null
        // value throws NullPointerException from getClass().
        if(value instanceof Integer) {
            return getRange().contains((Integer) value);
        } else {
            throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
        }
    }

    @Override
    public boolean mayMatch(Stats stats) {
        return stats.intersects(getRange(), CompleteType.INT, DateBehavior.NORMAL);
    }
}
