/*
 * Keeps float8 values in the half-open interval that includes start and excludes end. Raw-buffer
 * evaluation happens in the static evaluate overloads, which take the bounds as arguments. The
 * instance carries the same bounds for JSON and builds a Guava closedOpen Range for matches and
 * mayMatch. No buffers are held, so withAllocator and close have nothing to do.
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

@JsonTypeName("Float8BetweenCO")
public class Float8BetweenCOFilter implements ParquetFilter {

    public final double rangeStart;
    public final double rangeEnd;

    @JsonCreator
    public Float8BetweenCOFilter(@JsonProperty("start") double rangeStart, @JsonProperty("end") double rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        // Range.closedOpen throws IllegalArgumentException when start is greater than end; equal
        // bounds are accepted and give an empty range.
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
     * With bounds 1.0 and 2.0, the value 1.0 is copied to outputIndex and returns 8, while 2.0
     * returns -8 because the upper bound is strict.
     */
    public static int evaluate(ArrowBuf in, int inOffset, double expected1, double expected2, NullableFloat8Vector.Mutator mutator, int outputIndex) {
        double actual = ValueReaders.getFloat8(in, inOffset);
        if (expected1 <= actual && (expected2 > actual)) {
            mutator.set(outputIndex, actual);
            return 8;
        }
        return -8;
    }

    /**
     * Gives 1 or 0 for the same half-open test without writing output.
     */
    public static int evaluate(ArrowBuf in, int inOffset, double expected1, double expected2,  NullableFloat8Vector.Mutator mutator) {
        double actual = ValueReaders.getFloat8(in, inOffset);
        return  expected1 <= actual && (expected2 > actual) ? 1 : 0;
    }

    public double getStart() {
        return rangeStart;
    }

    public double getEnd() {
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
    public Range<Double> getRange() {
        return Range.closedOpen(rangeStart, rangeEnd);
    }

    @Override
    public boolean matches(Object obj) {
        if (obj instanceof Double) {
            return getRange().contains((Double) obj);
        }
        // A null obj fails the instanceof test and throws NullPointerException from getClass
        // rather than this exception.
        throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }

    @Override
    public boolean mayMatch(Stats stats) {
        return stats.intersects(getRange(), CompleteType.DOUBLE, DateBehavior.NORMAL);
    }
}
