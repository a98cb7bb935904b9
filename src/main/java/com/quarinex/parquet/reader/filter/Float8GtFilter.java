/*
 * Keeps float8 values strictly greater than one value given in JSON as value. The static evaluate
 * overloads apply that test to a double read from a raw buffer. One of them copies a kept value
 * into the output vector and the other just returns 1 or 0. The instance turns the same value into
 * an unbounded Guava Range for matches and mayMatch.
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

@JsonTypeName("Float8Gt")
public class Float8GtFilter implements ParquetFilter {

    public final double rangeStart;
    public final double rangeEnd;

    @JsonCreator
    public Float8GtFilter(@JsonProperty("value") double value) {
        this.rangeStart = value;
        this.rangeEnd = value;
        // Range.greaterThan accepts any value, so unlike in the interval filters this
        // construction-time call cannot reject the input.
        getRange();
    }

    public double getValue() {
        return rangeStart;
    }

    @Override
    public ParquetFilter withAllocator(BufferAllocator allocator) {
        return this;
    }

    @Override
    public void close() {
    }

    public static int evaluate(ArrowBuf in, int inOffset, double expected, double ignore, NullableFloat8Vector.Mutator mutator, int outputIndex) {
        double actual = ValueReaders.getFloat8(in, inOffset);
        // With value 2.5, a stored 3.0 is set at outputIndex and returns 8, while 2.5 itself
        // returns -8; the magnitude 8 is the byte size of a double.
        if (actual > expected) {
            mutator.set(outputIndex, actual);
            return 8;
        }
        return -8;
    }

    public static int evaluate(ArrowBuf in, int inOffset, double expected, double ignore,   NullableFloat8Vector.Mutator mutator) {
        double actual = ValueReaders.getFloat8(in, inOffset);
        // Returns 1 when the value passes and 0 when it fails; no output is written.
        return   actual > expected ? 1 : 0;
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
        return Range.greaterThan(rangeStart);
    }

    @Override
    public boolean matches(Object obj) {
        if (obj instanceof Double) {
            return getRange().contains((Double) obj);
        }
        // Non-Double inputs throw here; a null input throws NullPointerException from getClass
        // first.
        throw new UnsupportedOperationException(String.format("The type %s is not supported.", obj.getClass()));
    }

    @Override
    public boolean mayMatch(Stats stats) {
        return stats.intersects(getRange(), CompleteType.DOUBLE, DateBehavior.NORMAL);
    }
}
