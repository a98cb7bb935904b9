/*
 * Keeps double values that are at most a fixed bound, checking one value at a time from a raw
 * buffer or checking column statistics. getRange turns the bound into a Guava Range that matches
 * and mayMatch share. The static evaluate methods read no field, so the caller must supply the
 * bound.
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
import org.apache.arrow.vector.NullableFloat8Vector;

@JsonTypeName("Float8Lte")
public class Float8LteFilter implements ParquetFilter {
    public final double rangeStart;
    public final double rangeEnd;

    /**
     * Built from a single "value" property, which rangeEnd only copies. atMost accepts any double,
     * so the validation call below cannot throw.
     */
    @JsonCreator
    public Float8LteFilter(@JsonProperty("value") double rangeStart) {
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

    public double getValue() {
        return rangeStart;
    }

    /**
     * Writes the value to out at outIndex and returns 8, the byte width of a double, when the
     * value is <= compValue. Otherwise it writes nothing and returns -8. With compValue 2.5, an
     * input of 2.5 gives 8 and an input of 2.6 gives -8.
     */
    public static int evaluate(ArrowBuf in, int inOffset, double compValue, double notUsed, NullableFloat8Vector.Mutator out, int outIndex) {
        double inVal = ValueReaders.getFloat8(in, inOffset);
        if (inVal <= compValue) {
            out.set(outIndex, inVal);
            return 8;
        }
        return -8;
    }

    /**
     * Same test without writing: returns 1 when the value passes and 0 otherwise.
     */
    public static int evaluate(ArrowBuf in, int inOffset, double compValue, double notUsed, NullableFloat8Vector.Mutator out) {
        double inVal = ValueReaders.getFloat8(in, inOffset);
        return inVal <= compValue ? 1: 0;
    }

    /**
     * This filter has no other form, so each conversion hook returns the same instance.
     */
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
    public Range<Double> getRange() {
        return Range.atMost(rangeStart);
    }

    /**
     * Only a Double is accepted, so a Float or an Integer throws UnsupportedOperationException. A
     * null value skips the instanceof branch, and its getClass() call throws NullPointerException.
     */
    @Override
    public boolean matches(Object value) {
        if(value instanceof Double) {
            return getRange().contains((Double) value);
        } else {
            throw new UnsupportedOperationException(String.format("The type %s is not supported.", value.getClass()));
        }
    }

    @Override
    public boolean mayMatch(Stats stats) {
        return stats.intersects(getRange(), CompleteType.DOUBLE, DateBehavior.NORMAL);
    }
}
