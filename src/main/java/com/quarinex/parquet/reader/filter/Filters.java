/*
 * Turns a comparison request into a type-specialised filter object, then routes that filter to a
 * matching static evaluator. generateFilter takes an operator name and generateBetween takes two
 * bounds plus open/closed flags; both choose a filter class from the exact Arrow vector class
 * given and cast the bound values to the boxed type that class expects. The evaluate overloads
 * take such a filter and a vector mutator, pick the branch whose mutator type and filter type both
 * match, and pass the filter's rangeStart and rangeEnd to that class's static evaluate. Requests
 * or pairs left unmatched go to FilterFallback, and nothing is stored between calls.
 */
package com.quarinex.parquet.reader.filter;

import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;

import io.netty.buffer.ArrowBuf;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.ValueVector;

/**
 * Filters created here for NullableBitVector are dispatched only by the BooleanValuesReader
 * overload of evaluate. The two ArrowBuf overloads have no Bit branches, so a Bit filter given to
 * them ends in FilterFallback.
 */
public class Filters {

    /**
     * Private so the class cannot be instantiated; every member is static and reached through the
     * class name.
     */
    private Filters() {
    }

    /**
     * Chooses a single-bound filter for op and vectorClazz. Matching is by exact Class identity
     * (==), so a subclass of one of the listed vector classes does not match and falls through to
     * FilterFallback. The value first is cast, not converted. For example, first = Integer 5 with
     * NullableBigIntVector.class reaches the (Long) cast and throws ClassCastException, and that
     * exception escapes before the fallback is tried. Callers must therefore box first as the type
     * the chosen branch casts to.
     */
    public static ParquetFilter generateFilter(Object first, String op, Class<?> vectorClazz) {
        // Switching on a String calls op.hashCode(), so a null op throws NullPointerException here
        // rather than reaching the fallback. An op other than the five listed skips the switch and
        // goes straight to FilterFallback with op unchanged.
        switch (op) {
            // Equality family. The vector classes are tested in sequence and the first identical
            // class returns; a class not in the list breaks out to the fallback.
            case "eq":
                // NullableBitVector takes its bound as an Integer, not a Boolean, so a caller
                // holding a boolean has to box it as an Integer first or the cast fails.
                if (vectorClazz == NullableBitVector.class) {
                    return new BitEqFilter((Integer) first);
                }
                // Date values are cast to Long while time-of-day values below use Integer. Passing
                // 1000 (an Integer) for a date column therefore throws ClassCastException, while
                // 1000L works.
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliEqFilter((Long) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliEqFilter((Long) first);
                }
                // 32-bit integer columns take an Integer. A boxed Short or Byte is not accepted,
                // because the cast does no widening.
                if (vectorClazz == NullableIntVector.class) {
                    return new IntEqFilter((Integer) first);
                }
                // 64-bit columns need a Long. Auto-boxing an int literal yields Integer, so
                // passing 5 with an op of eq and NullableBigIntVector.class fails, while 5L
                // succeeds.
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntEqFilter((Long) first);
                }
                // Single-precision columns need a Float. A literal 1.5 boxes to Double and fails
                // the cast; 1.5f passes.
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4EqFilter((Float) first);
                }
                // Double-precision columns need a Double; a Float bound is not widened and throws
                // ClassCastException.
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8EqFilter((Double) first);
                }
                // Time-of-day columns take an Integer bound, unlike the Long used for date and
                // timestamp columns.
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliEqFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliEqFilter((Long) first);
                }
                // Timestamp columns take a Long bound, the same boxed type as date columns, so the
                // vector class alone decides which of the two filter classes is built.
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliEqFilter((Long) first);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliEqFilter((Long) first);
                }
                // String columns take a ComparableBinary rather than a String; a java.lang.String
                // here throws ClassCastException.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharEqFilter((ComparableBinary) first);
                }
                // Binary columns use the same ComparableBinary bound type as strings; only the
                // filter class differs, chosen by vectorClazz.
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryEqFilter((ComparableBinary) first);
                }

                // Reached when vectorClazz matched no branch above. The break leaves the switch,
                // and the request is served by the fallback at the end of the method.
                break;
            // Less-than family, with the same vector classes, casts and order as the eq case; only
            // the Lt filter classes differ. Keeping the five operator cases aligned keeps every
            // operator available for every vector type.
            case "lt":
                if (vectorClazz == NullableBitVector.class) {
                    // Bit columns accept an ordering comparison too. The Integer bound is stored
                    // in a BitLtFilter, which evaluate later dispatches only through the
                    // BooleanValuesReader overload.
                    return new BitLtFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliLtFilter((Long) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliLtFilter((Long) first);
                }
                // For an Int column, an op of lt with first = Integer 10 returns an IntLtFilter
                // built from 10.
                if (vectorClazz == NullableIntVector.class) {
                    return new IntLtFilter((Integer) first);
                }
                // BigInt lt passes extreme bounds such as Long.MIN_VALUE or Long.MAX_VALUE through
                // as they are; nothing here treats them specially.
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntLtFilter((Long) first);
                }
                // Float4 and Float8 branches differ only in the boxed type cast. A mismatch
                // between the column precision and the bound's boxed type is not reconciled here.
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4LtFilter((Float) first);
                }
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8LtFilter((Double) first);
                }
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliLtFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliLtFilter((Long) first);
                }
                // Timestamp lt takes a Long. The same Long given with
                // NullableDateMilliVector.class would build a DateMilliLtFilter instead, so the
                // class argument alone picks the family member.
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliLtFilter((Long) first);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliLtFilter((Long) first);
                }
                // For lt on strings, the ComparableBinary bound is passed by reference to
                // VarCharLtFilter; this method makes no copy.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharLtFilter((ComparableBinary) first);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryLtFilter((ComparableBinary) first);
                }

                // Unmatched vector class for lt. Control falls through to
                // FilterFallback.generateFilter with op still equal to lt.
                break;
            // Less-than-or-equal family, built exactly like lt but with Lte classes. The operator
            // names must be lowercase, because String switch matching is case-sensitive and LTE
            // would go to the fallback.
            case "lte":
                if (vectorClazz == NullableBitVector.class) {
                    return new BitLteFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliLteFilter((Long) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliLteFilter((Long) first);
                }
                // Example: an op of lte with first = Integer 0 and NullableIntVector.class gives
                // an IntLteFilter built from 0.
                if (vectorClazz == NullableIntVector.class) {
                    return new IntLteFilter((Integer) first);
                }
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntLteFilter((Long) first);
                }
                // Float4 lte requires an exact java.lang.Float. Float.valueOf(0.1f) works; a
                // BigDecimal does not.
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4LteFilter((Float) first);
                }
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8LteFilter((Double) first);
                }
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliLteFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliLteFilter((Long) first);
                }
                // Timestamp columns cast the bound to Long; a java.util.Date or Instant object is
                // not converted and fails the cast.
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliLteFilter((Long) first);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliLteFilter((Long) first);
                }
                // VarChar lte, like every branch of this method, casts a single object and passes
                // it to a one-argument constructor.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharLteFilter((ComparableBinary) first);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryLteFilter((ComparableBinary) first);
                }

                // Unmatched class for lte; control leaves the switch toward the fallback.
                break;
            // Greater-than family. Each test is an exact class comparison, so reordering the
            // branches inside a case does not change which filter is returned for a given class.
            case "gt":
                if (vectorClazz == NullableBitVector.class) {
                    return new BitGtFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliGtFilter((Long) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliGtFilter((Long) first);
                }
                // Example: first = Integer 100 with NullableIntVector.class returns
                // IntGtFilter(100). The same call with NullableBigIntVector.class throws
                // ClassCastException at the Long cast.
                if (vectorClazz == NullableIntVector.class) {
                    return new IntGtFilter((Integer) first);
                }
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntGtFilter((Long) first);
                }
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4GtFilter((Float) first);
                }
                // Float8 gt casts and hands over a Double bound such as 2.5. NaN or infinity are
                // passed through unchanged, since no value check happens here.
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8GtFilter((Double) first);
                }
                // TimeMilli gt accepts an Integer such as 500; a Long of the same value throws
                // ClassCastException.
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliGtFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliGtFilter((Long) first);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliGtFilter((Long) first);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliGtFilter((Long) first);
                }
                // String gt hands the bound over as a ComparableBinary; how its bytes are ordered
                // is decided by the filter class.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharGtFilter((ComparableBinary) first);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryGtFilter((ComparableBinary) first);
                }

                // Unmatched class for gt; handled by the fallback below.
                break;
            // Greater-than-or-equal family, the last single-bound operator. Any other op string,
            // including the between variants, is not recognised by this switch and goes to the
            // fallback.
            case "gte":
                if (vectorClazz == NullableBitVector.class) {
                    return new BitGteFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliGteFilter((Long) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliGteFilter((Long) first);
                }
                // Example: first = Integer -3 with NullableIntVector.class returns
                // IntGteFilter(-3).
                if (vectorClazz == NullableIntVector.class) {
                    return new IntGteFilter((Integer) first);
                }
                // Example: BigInt gte with first = 0L returns BigIntGteFilter(0).
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntGteFilter((Long) first);
                }
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4GteFilter((Float) first);
                }
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8GteFilter((Double) first);
                }
                // TimeMilli gte keeps the Integer bound type used by every TimeMilli branch in
                // this method.
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliGteFilter((Integer) first);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliGteFilter((Long) first);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliGteFilter((Long) first);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliGteFilter((Long) first);
                }
                // VarChar gte: a null first passes the ComparableBinary cast, since casting null
                // never fails in Java; the filter class receives it as given.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharGteFilter((ComparableBinary) first);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryGteFilter((ComparableBinary) first);
                }

                // Unmatched class for gte; execution continues to the fallback return.
                break;
        }

        // Every path that did not return a specialised filter ends here. The fallback receives
        // first and op but not vectorClazz, so it is not told which vector type was requested.
        return FilterFallback.generateFilter(first, op);
    }

    /**
     * Chooses a two-bound filter. openStart and openEnd select one of four filter families, and
     * first and second are cast to the same boxed type for the vector class, so mixing Integer and
     * Long bounds throws ClassCastException. No check of first against second is made, so the
     * bounds are passed in the order given: first in the start position, second in the end
     * position.
     */
    public static ParquetFilter generateBetween(Object first, Object second, boolean openStart, boolean openEnd, Class<?> vectorClazz) {
        //Check to see if we have an optimized implementation
        String op = "between" + (openStart ? 'O' : 'C') + (openEnd ? 'O' : 'C');
        // op is built by string concatenation from left to right, so each char is appended as a
        // character rather than added numerically. For example, openStart = true and openEnd =
        // false give betweenOC. The four flag combinations yield exactly the four case labels, so
        // this switch always enters a case and only an unmatched vector class reaches the
        // fallback.
        switch (op) {
            // Both bounds open. Example: first = Integer 1, second = Integer 5 and
            // NullableIntVector.class return IntBetweenOOFilter(1, 5).
            case "betweenOO":
                // Bit columns in a between accept two Integer bounds. The resulting filter is
                // dispatched later only by the BooleanValuesReader overload of evaluate.
                if (vectorClazz == NullableBitVector.class) {
                    return new BitBetweenOOFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenOOFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenOOFilter((Long) first, (Long) second);
                }
                // Int between casts both bounds to Integer; for bounds 1 and 5, the composed op
                // alone decides which Int between class is returned.
                if (vectorClazz == NullableIntVector.class) {
                    return new IntBetweenOOFilter((Integer) first, (Integer) second);
                }
                // BigInt between requires both bounds as Long. Passing Long 1 and Integer 5 throws
                // at the second cast after the first has already succeeded.
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntBetweenOOFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4BetweenOOFilter((Float) first, (Float) second);
                }
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8BetweenOOFilter((Double) first, (Double) second);
                }
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliBetweenOOFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenOOFilter((Long) first, (Long) second);
                }
                // Timestamp between needs both ends as boxed Longs; no conversion from other date
                // types happens here.
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenOOFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenOOFilter((Long) first, (Long) second);
                }
                // String between passes two ComparableBinary bounds by reference to the filter
                // constructor.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharBetweenOOFilter((ComparableBinary) first, (ComparableBinary) second);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryBetweenOOFilter((ComparableBinary) first, (ComparableBinary) second);
                }

                // Unmatched vector class for betweenOO. The fallback later receives the original
                // flags, not the composed op.
                break;
            // Open start, closed end. Example: generateBetween(0L, 100L, true, false,
            // NullableBigIntVector.class) builds op betweenOC and returns BigIntBetweenOCFilter(0,
            // 100).
            case "betweenOC":
                if (vectorClazz == NullableBitVector.class) {
                    return new BitBetweenOCFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenOCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenOCFilter((Long) first, (Long) second);
                }
                // Example: generateBetween(1, 5, true, false, NullableIntVector.class) returns
                // IntBetweenOCFilter(1, 5).
                if (vectorClazz == NullableIntVector.class) {
                    return new IntBetweenOCFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntBetweenOCFilter((Long) first, (Long) second);
                }
                // Float4 between needs both bounds as Float. With one Float and one Double, the
                // cast of the Double one throws.
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4BetweenOCFilter((Float) first, (Float) second);
                }
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8BetweenOCFilter((Double) first, (Double) second);
                }
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliBetweenOCFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenOCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenOCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenOCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharBetweenOCFilter((ComparableBinary) first, (ComparableBinary) second);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryBetweenOCFilter((ComparableBinary) first, (ComparableBinary) second);
                }

                // Unmatched vector class for betweenOC; continues to the fallback.
                break;
            // Closed at both ends. Example: first = Integer 1, second = Integer 1 with
            // NullableIntVector.class returns IntBetweenCCFilter(1, 1); equal bounds are not
            // rejected here.
            case "betweenCC":
                if (vectorClazz == NullableBitVector.class) {
                    return new BitBetweenCCFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenCCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenCCFilter((Long) first, (Long) second);
                }
                // Example: first = -1, second = 1 as Integers gives IntBetweenCCFilter(-1, 1). No
                // swap is done if first exceeds second.
                if (vectorClazz == NullableIntVector.class) {
                    return new IntBetweenCCFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntBetweenCCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4BetweenCCFilter((Float) first, (Float) second);
                }
                // Float8 closed-closed between uses two Double bounds; the dispatcher does no
                // rounding or range check.
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8BetweenCCFilter((Double) first, (Double) second);
                }
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliBetweenCCFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenCCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenCCFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenCCFilter((Long) first, (Long) second);
                }
                // VarChar closed-closed takes two ComparableBinary bounds, passed by reference.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharBetweenCCFilter((ComparableBinary) first, (ComparableBinary) second);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryBetweenCCFilter((ComparableBinary) first, (ComparableBinary) second);
                }

                // Unmatched vector class for betweenCC; continues to the fallback.
                break;
            // Closed start, open end: openStart false and openEnd true. Example: first = Integer
            // 10, second = Integer 20 with NullableTimeMilliVector.class returns
            // TimeMilliBetweenCOFilter(10, 20).
            case "betweenCO":
                if (vectorClazz == NullableBitVector.class) {
                    return new BitBetweenCOFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenCOFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenCOFilter((Long) first, (Long) second);
                }
                // Example: first = 0 and second = 10 as Integers give IntBetweenCOFilter(0, 10).
                if (vectorClazz == NullableIntVector.class) {
                    return new IntBetweenCOFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableBigIntVector.class) {
                    return new BigIntBetweenCOFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableFloat4Vector.class) {
                    return new Float4BetweenCOFilter((Float) first, (Float) second);
                }
                if (vectorClazz == NullableFloat8Vector.class) {
                    return new Float8BetweenCOFilter((Double) first, (Double) second);
                }
                // TimeMilli between keeps the Integer bound type used for TimeMilli in
                // generateFilter.
                if (vectorClazz == NullableTimeMilliVector.class) {
                    return new TimeMilliBetweenCOFilter((Integer) first, (Integer) second);
                }
                if (vectorClazz == NullableDateMilliVector.class) {
                    return new DateMilliBetweenCOFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenCOFilter((Long) first, (Long) second);
                }
                if (vectorClazz == NullableTimeStampMilliVector.class) {
                    return new TimeStampMilliBetweenCOFilter((Long) first, (Long) second);
                }
                // VarChar closed-open hands over two ComparableBinary bounds in the order first,
                // second.
                if (vectorClazz == NullableVarCharVector.class) {
                    return new VarCharBetweenCOFilter((ComparableBinary) first, (ComparableBinary) second);
                }
                if (vectorClazz == NullableVarBinaryVector.class) {
                    return new VarBinaryBetweenCOFilter((ComparableBinary) first, (ComparableBinary) second);
                }

                // Unmatched vector class for betweenCO. No other case label exists, so the switch
                // ends here.
                break;
        }

        // The fallback gets the raw bounds and both flags but not vectorClazz, so it is not told
        // which vector type was requested.
        return FilterFallback.generateBetween(first, second, openStart, openEnd);
    }

    /**
     * Runs a filter over values read from the ArrowBuf starting at inOffset and writes through the
     * mutator, forwarding outputIndex. Each branch tests both the mutator's vector type and the
     * filter's concrete class with instanceof. It then unpacks rangeStart and rangeEnd from the
     * filter, calls that filter class's static evaluate, and returns its int result unchanged. The
     * dispatcher never reads the buffer or the offset itself. Bit filters have no branch here. A
     * null filter or mutator fails every instanceof and reaches FilterFallback.evaluate with the
     * same five arguments.
     */
    public static int evaluate(ArrowBuf in, int inOffset, ParquetFilter filter, ValueVector.Mutator mutator, int outputIndex) {

        // Unlike generateFilter, these tests use instanceof, so a subclass of a listed filter or
        // mutator type also matches. The first matching branch wins, so branch order decides which
        // evaluator handles a subtype.
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliEqFilter) {
            return DateMilliEqFilter.evaluate(in, inOffset, ((DateMilliEqFilter) filter).rangeStart, ((DateMilliEqFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        // Single-bound filters still expose both rangeStart and rangeEnd. The dispatcher forwards
        // both and leaves their meaning for an Lt filter to the filter class.
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLtFilter) {
            return DateMilliLtFilter.evaluate(in, inOffset, ((DateMilliLtFilter) filter).rangeStart, ((DateMilliLtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLteFilter) {
            return DateMilliLteFilter.evaluate(in, inOffset, ((DateMilliLteFilter) filter).rangeStart, ((DateMilliLteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGtFilter) {
            return DateMilliGtFilter.evaluate(in, inOffset, ((DateMilliGtFilter) filter).rangeStart, ((DateMilliGtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGteFilter) {
            return DateMilliGteFilter.evaluate(in, inOffset, ((DateMilliGteFilter) filter).rangeStart, ((DateMilliGteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        // Between filters are dispatched the same way as single-bound ones. The open/closed choice
        // made in generateBetween is carried by the filter's class, not by an argument here.
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOOFilter) {
            return DateMilliBetweenOOFilter.evaluate(in, inOffset, ((DateMilliBetweenOOFilter) filter).rangeStart, ((DateMilliBetweenOOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOCFilter) {
            return DateMilliBetweenOCFilter.evaluate(in, inOffset, ((DateMilliBetweenOCFilter) filter).rangeStart, ((DateMilliBetweenOCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCCFilter) {
            return DateMilliBetweenCCFilter.evaluate(in, inOffset, ((DateMilliBetweenCCFilter) filter).rangeStart, ((DateMilliBetweenCCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCOFilter) {
            return DateMilliBetweenCOFilter.evaluate(in, inOffset, ((DateMilliBetweenCOFilter) filter).rangeStart, ((DateMilliBetweenCOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliEqFilter) {
            return DateMilliEqFilter.evaluate(in, inOffset, ((DateMilliEqFilter) filter).rangeStart, ((DateMilliEqFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLtFilter) {
            return DateMilliLtFilter.evaluate(in, inOffset, ((DateMilliLtFilter) filter).rangeStart, ((DateMilliLtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLteFilter) {
            return DateMilliLteFilter.evaluate(in, inOffset, ((DateMilliLteFilter) filter).rangeStart, ((DateMilliLteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGtFilter) {
            return DateMilliGtFilter.evaluate(in, inOffset, ((DateMilliGtFilter) filter).rangeStart, ((DateMilliGtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGteFilter) {
            return DateMilliGteFilter.evaluate(in, inOffset, ((DateMilliGteFilter) filter).rangeStart, ((DateMilliGteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOOFilter) {
            return DateMilliBetweenOOFilter.evaluate(in, inOffset, ((DateMilliBetweenOOFilter) filter).rangeStart, ((DateMilliBetweenOOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOCFilter) {
            return DateMilliBetweenOCFilter.evaluate(in, inOffset, ((DateMilliBetweenOCFilter) filter).rangeStart, ((DateMilliBetweenOCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCCFilter) {
            return DateMilliBetweenCCFilter.evaluate(in, inOffset, ((DateMilliBetweenCCFilter) filter).rangeStart, ((DateMilliBetweenCCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCOFilter) {
            return DateMilliBetweenCOFilter.evaluate(in, inOffset, ((DateMilliBetweenCOFilter) filter).rangeStart, ((DateMilliBetweenCOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        // Int column group. Example: generateFilter with first = Integer 10, an op of gt and
        // NullableIntVector.class gives an IntGtFilter. Paired with a NullableIntVector.Mutator,
        // it lands on the Gt branch below, which calls IntGtFilter.evaluate with the filter's
        // rangeStart and rangeEnd.
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntEqFilter) {
            return IntEqFilter.evaluate(in, inOffset, ((IntEqFilter) filter).rangeStart, ((IntEqFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        // A filter built for one vector type but paired with another type's mutator matches no
        // branch and is evaluated by the fallback instead. An IntLtFilter with a
        // NullableBigIntVector.Mutator is one example.
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntLtFilter) {
            return IntLtFilter.evaluate(in, inOffset, ((IntLtFilter) filter).rangeStart, ((IntLtFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntLteFilter) {
            return IntLteFilter.evaluate(in, inOffset, ((IntLteFilter) filter).rangeStart, ((IntLteFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntGtFilter) {
            return IntGtFilter.evaluate(in, inOffset, ((IntGtFilter) filter).rangeStart, ((IntGtFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntGteFilter) {
            return IntGteFilter.evaluate(in, inOffset, ((IntGteFilter) filter).rangeStart, ((IntGteFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        // Int between branches forward rangeStart and rangeEnd as stored, so the bound order given
        // to generateBetween reaches the evaluator unchanged by this method.
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenOOFilter) {
            return IntBetweenOOFilter.evaluate(in, inOffset, ((IntBetweenOOFilter) filter).rangeStart, ((IntBetweenOOFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenOCFilter) {
            return IntBetweenOCFilter.evaluate(in, inOffset, ((IntBetweenOCFilter) filter).rangeStart, ((IntBetweenOCFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenCCFilter) {
            return IntBetweenCCFilter.evaluate(in, inOffset, ((IntBetweenCCFilter) filter).rangeStart, ((IntBetweenCCFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenCOFilter) {
            return IntBetweenCOFilter.evaluate(in, inOffset, ((IntBetweenCOFilter) filter).rangeStart, ((IntBetweenCOFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator, outputIndex);
        }
        // BigInt column group; pairs a NullableBigIntVector.Mutator with one of the nine BigInt
        // filter classes.
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntEqFilter) {
            return BigIntEqFilter.evaluate(in, inOffset, ((BigIntEqFilter) filter).rangeStart, ((BigIntEqFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntLtFilter) {
            return BigIntLtFilter.evaluate(in, inOffset, ((BigIntLtFilter) filter).rangeStart, ((BigIntLtFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntLteFilter) {
            return BigIntLteFilter.evaluate(in, inOffset, ((BigIntLteFilter) filter).rangeStart, ((BigIntLteFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntGtFilter) {
            return BigIntGtFilter.evaluate(in, inOffset, ((BigIntGtFilter) filter).rangeStart, ((BigIntGtFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntGteFilter) {
            return BigIntGteFilter.evaluate(in, inOffset, ((BigIntGteFilter) filter).rangeStart, ((BigIntGteFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenOOFilter) {
            return BigIntBetweenOOFilter.evaluate(in, inOffset, ((BigIntBetweenOOFilter) filter).rangeStart, ((BigIntBetweenOOFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenOCFilter) {
            return BigIntBetweenOCFilter.evaluate(in, inOffset, ((BigIntBetweenOCFilter) filter).rangeStart, ((BigIntBetweenOCFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenCCFilter) {
            return BigIntBetweenCCFilter.evaluate(in, inOffset, ((BigIntBetweenCCFilter) filter).rangeStart, ((BigIntBetweenCCFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenCOFilter) {
            return BigIntBetweenCOFilter.evaluate(in, inOffset, ((BigIntBetweenCOFilter) filter).rangeStart, ((BigIntBetweenCOFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator, outputIndex);
        }
        // Float4 column group. The casts here are of object references only, so no numeric value
        // is converted between float and double on this path.
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4EqFilter) {
            return Float4EqFilter.evaluate(in, inOffset, ((Float4EqFilter) filter).rangeStart, ((Float4EqFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4LtFilter) {
            return Float4LtFilter.evaluate(in, inOffset, ((Float4LtFilter) filter).rangeStart, ((Float4LtFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4LteFilter) {
            return Float4LteFilter.evaluate(in, inOffset, ((Float4LteFilter) filter).rangeStart, ((Float4LteFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4GtFilter) {
            return Float4GtFilter.evaluate(in, inOffset, ((Float4GtFilter) filter).rangeStart, ((Float4GtFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4GteFilter) {
            return Float4GteFilter.evaluate(in, inOffset, ((Float4GteFilter) filter).rangeStart, ((Float4GteFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        // Float4 between branches follow the single-bound ones, with one branch for each of the
        // four open/closed variants.
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenOOFilter) {
            return Float4BetweenOOFilter.evaluate(in, inOffset, ((Float4BetweenOOFilter) filter).rangeStart, ((Float4BetweenOOFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenOCFilter) {
            return Float4BetweenOCFilter.evaluate(in, inOffset, ((Float4BetweenOCFilter) filter).rangeStart, ((Float4BetweenOCFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenCCFilter) {
            return Float4BetweenCCFilter.evaluate(in, inOffset, ((Float4BetweenCCFilter) filter).rangeStart, ((Float4BetweenCCFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenCOFilter) {
            return Float4BetweenCOFilter.evaluate(in, inOffset, ((Float4BetweenCOFilter) filter).rangeStart, ((Float4BetweenCOFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator, outputIndex);
        }
        // Float8 column group: nine branches, one per filter class built for NullableFloat8Vector.
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8EqFilter) {
            return Float8EqFilter.evaluate(in, inOffset, ((Float8EqFilter) filter).rangeStart, ((Float8EqFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8LtFilter) {
            return Float8LtFilter.evaluate(in, inOffset, ((Float8LtFilter) filter).rangeStart, ((Float8LtFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8LteFilter) {
            return Float8LteFilter.evaluate(in, inOffset, ((Float8LteFilter) filter).rangeStart, ((Float8LteFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8GtFilter) {
            return Float8GtFilter.evaluate(in, inOffset, ((Float8GtFilter) filter).rangeStart, ((Float8GtFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8GteFilter) {
            return Float8GteFilter.evaluate(in, inOffset, ((Float8GteFilter) filter).rangeStart, ((Float8GteFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenOOFilter) {
            return Float8BetweenOOFilter.evaluate(in, inOffset, ((Float8BetweenOOFilter) filter).rangeStart, ((Float8BetweenOOFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenOCFilter) {
            return Float8BetweenOCFilter.evaluate(in, inOffset, ((Float8BetweenOCFilter) filter).rangeStart, ((Float8BetweenOCFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenCCFilter) {
            return Float8BetweenCCFilter.evaluate(in, inOffset, ((Float8BetweenCCFilter) filter).rangeStart, ((Float8BetweenCCFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenCOFilter) {
            return Float8BetweenCOFilter.evaluate(in, inOffset, ((Float8BetweenCOFilter) filter).rangeStart, ((Float8BetweenCOFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator, outputIndex);
        }
        // TimeMilli column group; its filters carry the Integer bounds given to generateFilter or
        // generateBetween.
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliEqFilter) {
            return TimeMilliEqFilter.evaluate(in, inOffset, ((TimeMilliEqFilter) filter).rangeStart, ((TimeMilliEqFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliLtFilter) {
            return TimeMilliLtFilter.evaluate(in, inOffset, ((TimeMilliLtFilter) filter).rangeStart, ((TimeMilliLtFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliLteFilter) {
            return TimeMilliLteFilter.evaluate(in, inOffset, ((TimeMilliLteFilter) filter).rangeStart, ((TimeMilliLteFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliGtFilter) {
            return TimeMilliGtFilter.evaluate(in, inOffset, ((TimeMilliGtFilter) filter).rangeStart, ((TimeMilliGtFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliGteFilter) {
            return TimeMilliGteFilter.evaluate(in, inOffset, ((TimeMilliGteFilter) filter).rangeStart, ((TimeMilliGteFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenOOFilter) {
            return TimeMilliBetweenOOFilter.evaluate(in, inOffset, ((TimeMilliBetweenOOFilter) filter).rangeStart, ((TimeMilliBetweenOOFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenOCFilter) {
            return TimeMilliBetweenOCFilter.evaluate(in, inOffset, ((TimeMilliBetweenOCFilter) filter).rangeStart, ((TimeMilliBetweenOCFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenCCFilter) {
            return TimeMilliBetweenCCFilter.evaluate(in, inOffset, ((TimeMilliBetweenCCFilter) filter).rangeStart, ((TimeMilliBetweenCCFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenCOFilter) {
            return TimeMilliBetweenCOFilter.evaluate(in, inOffset, ((TimeMilliBetweenCOFilter) filter).rangeStart, ((TimeMilliBetweenCOFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliEqFilter) {
            return DateMilliEqFilter.evaluate(in, inOffset, ((DateMilliEqFilter) filter).rangeStart, ((DateMilliEqFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLtFilter) {
            return DateMilliLtFilter.evaluate(in, inOffset, ((DateMilliLtFilter) filter).rangeStart, ((DateMilliLtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLteFilter) {
            return DateMilliLteFilter.evaluate(in, inOffset, ((DateMilliLteFilter) filter).rangeStart, ((DateMilliLteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGtFilter) {
            return DateMilliGtFilter.evaluate(in, inOffset, ((DateMilliGtFilter) filter).rangeStart, ((DateMilliGtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGteFilter) {
            return DateMilliGteFilter.evaluate(in, inOffset, ((DateMilliGteFilter) filter).rangeStart, ((DateMilliGteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOOFilter) {
            return DateMilliBetweenOOFilter.evaluate(in, inOffset, ((DateMilliBetweenOOFilter) filter).rangeStart, ((DateMilliBetweenOOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOCFilter) {
            return DateMilliBetweenOCFilter.evaluate(in, inOffset, ((DateMilliBetweenOCFilter) filter).rangeStart, ((DateMilliBetweenOCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCCFilter) {
            return DateMilliBetweenCCFilter.evaluate(in, inOffset, ((DateMilliBetweenCCFilter) filter).rangeStart, ((DateMilliBetweenCCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCOFilter) {
            return DateMilliBetweenCOFilter.evaluate(in, inOffset, ((DateMilliBetweenCOFilter) filter).rangeStart, ((DateMilliBetweenCOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator, outputIndex);
        }
        // TimeStamp column group. A timestamp filter with a date mutator, or the reverse, matches
        // no branch even though both use Long bounds, because the mutator type and the filter
        // class must agree.
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliEqFilter) {
            return TimeStampMilliEqFilter.evaluate(in, inOffset, ((TimeStampMilliEqFilter) filter).rangeStart, ((TimeStampMilliEqFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLtFilter) {
            return TimeStampMilliLtFilter.evaluate(in, inOffset, ((TimeStampMilliLtFilter) filter).rangeStart, ((TimeStampMilliLtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLteFilter) {
            return TimeStampMilliLteFilter.evaluate(in, inOffset, ((TimeStampMilliLteFilter) filter).rangeStart, ((TimeStampMilliLteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGtFilter) {
            return TimeStampMilliGtFilter.evaluate(in, inOffset, ((TimeStampMilliGtFilter) filter).rangeStart, ((TimeStampMilliGtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGteFilter) {
            return TimeStampMilliGteFilter.evaluate(in, inOffset, ((TimeStampMilliGteFilter) filter).rangeStart, ((TimeStampMilliGteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        // In the TimeStamp between branches, as elsewhere, the mutator is cast to the timestamp
        // mutator type only after instanceof has confirmed it.
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOOFilter) {
            return TimeStampMilliBetweenOOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOOFilter) filter).rangeStart, ((TimeStampMilliBetweenOOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOCFilter) {
            return TimeStampMilliBetweenOCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOCFilter) filter).rangeStart, ((TimeStampMilliBetweenOCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCCFilter) {
            return TimeStampMilliBetweenCCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCCFilter) filter).rangeStart, ((TimeStampMilliBetweenCCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCOFilter) {
            return TimeStampMilliBetweenCOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCOFilter) filter).rangeStart, ((TimeStampMilliBetweenCOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliEqFilter) {
            return TimeStampMilliEqFilter.evaluate(in, inOffset, ((TimeStampMilliEqFilter) filter).rangeStart, ((TimeStampMilliEqFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLtFilter) {
            return TimeStampMilliLtFilter.evaluate(in, inOffset, ((TimeStampMilliLtFilter) filter).rangeStart, ((TimeStampMilliLtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLteFilter) {
            return TimeStampMilliLteFilter.evaluate(in, inOffset, ((TimeStampMilliLteFilter) filter).rangeStart, ((TimeStampMilliLteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGtFilter) {
            return TimeStampMilliGtFilter.evaluate(in, inOffset, ((TimeStampMilliGtFilter) filter).rangeStart, ((TimeStampMilliGtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGteFilter) {
            return TimeStampMilliGteFilter.evaluate(in, inOffset, ((TimeStampMilliGteFilter) filter).rangeStart, ((TimeStampMilliGteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOOFilter) {
            return TimeStampMilliBetweenOOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOOFilter) filter).rangeStart, ((TimeStampMilliBetweenOOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOCFilter) {
            return TimeStampMilliBetweenOCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOCFilter) filter).rangeStart, ((TimeStampMilliBetweenOCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCCFilter) {
            return TimeStampMilliBetweenCCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCCFilter) filter).rangeStart, ((TimeStampMilliBetweenCCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCOFilter) {
            return TimeStampMilliBetweenCOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCOFilter) filter).rangeStart, ((TimeStampMilliBetweenCOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator, outputIndex);
        }
        // VarChar column group; the filter's ComparableBinary bounds are forwarded as stored.
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharEqFilter) {
            return VarCharEqFilter.evaluate(in, inOffset, ((VarCharEqFilter) filter).rangeStart, ((VarCharEqFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharLtFilter) {
            return VarCharLtFilter.evaluate(in, inOffset, ((VarCharLtFilter) filter).rangeStart, ((VarCharLtFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharLteFilter) {
            return VarCharLteFilter.evaluate(in, inOffset, ((VarCharLteFilter) filter).rangeStart, ((VarCharLteFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharGtFilter) {
            return VarCharGtFilter.evaluate(in, inOffset, ((VarCharGtFilter) filter).rangeStart, ((VarCharGtFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharGteFilter) {
            return VarCharGteFilter.evaluate(in, inOffset, ((VarCharGteFilter) filter).rangeStart, ((VarCharGteFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        // VarChar between reads ComparableBinary objects from the filter fields and forwards them
        // in start, end order.
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenOOFilter) {
            return VarCharBetweenOOFilter.evaluate(in, inOffset, ((VarCharBetweenOOFilter) filter).rangeStart, ((VarCharBetweenOOFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenOCFilter) {
            return VarCharBetweenOCFilter.evaluate(in, inOffset, ((VarCharBetweenOCFilter) filter).rangeStart, ((VarCharBetweenOCFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenCCFilter) {
            return VarCharBetweenCCFilter.evaluate(in, inOffset, ((VarCharBetweenCCFilter) filter).rangeStart, ((VarCharBetweenCCFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenCOFilter) {
            return VarCharBetweenCOFilter.evaluate(in, inOffset, ((VarCharBetweenCOFilter) filter).rangeStart, ((VarCharBetweenCOFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator, outputIndex);
        }
        // VarBinary column group, the last typed branches. Anything still unmatched, including any
        // Bit filter, drops to the fallback call after this block.
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryEqFilter) {
            return VarBinaryEqFilter.evaluate(in, inOffset, ((VarBinaryEqFilter) filter).rangeStart, ((VarBinaryEqFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryLtFilter) {
            return VarBinaryLtFilter.evaluate(in, inOffset, ((VarBinaryLtFilter) filter).rangeStart, ((VarBinaryLtFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryLteFilter) {
            return VarBinaryLteFilter.evaluate(in, inOffset, ((VarBinaryLteFilter) filter).rangeStart, ((VarBinaryLteFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryGtFilter) {
            return VarBinaryGtFilter.evaluate(in, inOffset, ((VarBinaryGtFilter) filter).rangeStart, ((VarBinaryGtFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryGteFilter) {
            return VarBinaryGteFilter.evaluate(in, inOffset, ((VarBinaryGteFilter) filter).rangeStart, ((VarBinaryGteFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        // VarBinary between has the same four open/closed variants as the other non-Bit types.
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenOOFilter) {
            return VarBinaryBetweenOOFilter.evaluate(in, inOffset, ((VarBinaryBetweenOOFilter) filter).rangeStart, ((VarBinaryBetweenOOFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenOCFilter) {
            return VarBinaryBetweenOCFilter.evaluate(in, inOffset, ((VarBinaryBetweenOCFilter) filter).rangeStart, ((VarBinaryBetweenOCFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenCCFilter) {
            return VarBinaryBetweenCCFilter.evaluate(in, inOffset, ((VarBinaryBetweenCCFilter) filter).rangeStart, ((VarBinaryBetweenCCFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenCOFilter) {
            return VarBinaryBetweenCOFilter.evaluate(in, inOffset, ((VarBinaryBetweenCOFilter) filter).rangeStart, ((VarBinaryBetweenCOFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator, outputIndex);
        }
        //Fallback
        return FilterFallback.evaluate(in, inOffset, filter, mutator, outputIndex);
    }


    /**
     * Same dispatch as the five-argument overload but without an outputIndex, so each typed
     * evaluate and the fallback are called in their shorter form. Both overloads have the same
     * branch list in the same order. Bit filters again have no branch and go to the fallback.
     */
    public static int evaluate(ArrowBuf in, int inOffset, ParquetFilter filter, ValueVector.Mutator mutator) {

        // instanceof is false for null, so a null mutator or filter never enters a branch and is
        // passed to FilterFallback.evaluate as it is.
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliEqFilter) {
            return DateMilliEqFilter.evaluate(in, inOffset, ((DateMilliEqFilter) filter).rangeStart, ((DateMilliEqFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLtFilter) {
            return DateMilliLtFilter.evaluate(in, inOffset, ((DateMilliLtFilter) filter).rangeStart, ((DateMilliLtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLteFilter) {
            return DateMilliLteFilter.evaluate(in, inOffset, ((DateMilliLteFilter) filter).rangeStart, ((DateMilliLteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGtFilter) {
            return DateMilliGtFilter.evaluate(in, inOffset, ((DateMilliGtFilter) filter).rangeStart, ((DateMilliGtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGteFilter) {
            return DateMilliGteFilter.evaluate(in, inOffset, ((DateMilliGteFilter) filter).rangeStart, ((DateMilliGteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        // In this overload, between filters receive the same two bound arguments as single-bound
        // ones; only the called class differs.
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOOFilter) {
            return DateMilliBetweenOOFilter.evaluate(in, inOffset, ((DateMilliBetweenOOFilter) filter).rangeStart, ((DateMilliBetweenOOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOCFilter) {
            return DateMilliBetweenOCFilter.evaluate(in, inOffset, ((DateMilliBetweenOCFilter) filter).rangeStart, ((DateMilliBetweenOCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCCFilter) {
            return DateMilliBetweenCCFilter.evaluate(in, inOffset, ((DateMilliBetweenCCFilter) filter).rangeStart, ((DateMilliBetweenCCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCOFilter) {
            return DateMilliBetweenCOFilter.evaluate(in, inOffset, ((DateMilliBetweenCOFilter) filter).rangeStart, ((DateMilliBetweenCOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliEqFilter) {
            return DateMilliEqFilter.evaluate(in, inOffset, ((DateMilliEqFilter) filter).rangeStart, ((DateMilliEqFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLtFilter) {
            return DateMilliLtFilter.evaluate(in, inOffset, ((DateMilliLtFilter) filter).rangeStart, ((DateMilliLtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLteFilter) {
            return DateMilliLteFilter.evaluate(in, inOffset, ((DateMilliLteFilter) filter).rangeStart, ((DateMilliLteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGtFilter) {
            return DateMilliGtFilter.evaluate(in, inOffset, ((DateMilliGtFilter) filter).rangeStart, ((DateMilliGtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGteFilter) {
            return DateMilliGteFilter.evaluate(in, inOffset, ((DateMilliGteFilter) filter).rangeStart, ((DateMilliGteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOOFilter) {
            return DateMilliBetweenOOFilter.evaluate(in, inOffset, ((DateMilliBetweenOOFilter) filter).rangeStart, ((DateMilliBetweenOOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOCFilter) {
            return DateMilliBetweenOCFilter.evaluate(in, inOffset, ((DateMilliBetweenOCFilter) filter).rangeStart, ((DateMilliBetweenOCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCCFilter) {
            return DateMilliBetweenCCFilter.evaluate(in, inOffset, ((DateMilliBetweenCCFilter) filter).rangeStart, ((DateMilliBetweenCCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCOFilter) {
            return DateMilliBetweenCOFilter.evaluate(in, inOffset, ((DateMilliBetweenCOFilter) filter).rangeStart, ((DateMilliBetweenCOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        // Int group for the form without outputIndex. IntEqFilter.evaluate receives the buffer,
        // the offset, both stored bounds and the cast mutator.
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntEqFilter) {
            return IntEqFilter.evaluate(in, inOffset, ((IntEqFilter) filter).rangeStart, ((IntEqFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntLtFilter) {
            return IntLtFilter.evaluate(in, inOffset, ((IntLtFilter) filter).rangeStart, ((IntLtFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntLteFilter) {
            return IntLteFilter.evaluate(in, inOffset, ((IntLteFilter) filter).rangeStart, ((IntLteFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntGtFilter) {
            return IntGtFilter.evaluate(in, inOffset, ((IntGtFilter) filter).rangeStart, ((IntGtFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntGteFilter) {
            return IntGteFilter.evaluate(in, inOffset, ((IntGteFilter) filter).rangeStart, ((IntGteFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        // Int between in the four-argument form matches the five-argument branch except that no
        // outputIndex is passed.
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenOOFilter) {
            return IntBetweenOOFilter.evaluate(in, inOffset, ((IntBetweenOOFilter) filter).rangeStart, ((IntBetweenOOFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenOCFilter) {
            return IntBetweenOCFilter.evaluate(in, inOffset, ((IntBetweenOCFilter) filter).rangeStart, ((IntBetweenOCFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenCCFilter) {
            return IntBetweenCCFilter.evaluate(in, inOffset, ((IntBetweenCCFilter) filter).rangeStart, ((IntBetweenCCFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableIntVector.Mutator && filter instanceof IntBetweenCOFilter) {
            return IntBetweenCOFilter.evaluate(in, inOffset, ((IntBetweenCOFilter) filter).rangeStart, ((IntBetweenCOFilter) filter).rangeEnd, (NullableIntVector.Mutator) mutator);
        }
        // BigInt group. For example, a BigIntBetweenCCFilter is called with the rangeStart and
        // rangeEnd fields read from that instance.
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntEqFilter) {
            return BigIntEqFilter.evaluate(in, inOffset, ((BigIntEqFilter) filter).rangeStart, ((BigIntEqFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntLtFilter) {
            return BigIntLtFilter.evaluate(in, inOffset, ((BigIntLtFilter) filter).rangeStart, ((BigIntLtFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntLteFilter) {
            return BigIntLteFilter.evaluate(in, inOffset, ((BigIntLteFilter) filter).rangeStart, ((BigIntLteFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntGtFilter) {
            return BigIntGtFilter.evaluate(in, inOffset, ((BigIntGtFilter) filter).rangeStart, ((BigIntGtFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntGteFilter) {
            return BigIntGteFilter.evaluate(in, inOffset, ((BigIntGteFilter) filter).rangeStart, ((BigIntGteFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenOOFilter) {
            return BigIntBetweenOOFilter.evaluate(in, inOffset, ((BigIntBetweenOOFilter) filter).rangeStart, ((BigIntBetweenOOFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenOCFilter) {
            return BigIntBetweenOCFilter.evaluate(in, inOffset, ((BigIntBetweenOCFilter) filter).rangeStart, ((BigIntBetweenOCFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenCCFilter) {
            return BigIntBetweenCCFilter.evaluate(in, inOffset, ((BigIntBetweenCCFilter) filter).rangeStart, ((BigIntBetweenCCFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        if (mutator instanceof NullableBigIntVector.Mutator && filter instanceof BigIntBetweenCOFilter) {
            return BigIntBetweenCOFilter.evaluate(in, inOffset, ((BigIntBetweenCOFilter) filter).rangeStart, ((BigIntBetweenCOFilter) filter).rangeEnd, (NullableBigIntVector.Mutator) mutator);
        }
        // Float4 group. The cast to NullableFloat4Vector.Mutator cannot fail, because the
        // instanceof test on the same line guards it.
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4EqFilter) {
            return Float4EqFilter.evaluate(in, inOffset, ((Float4EqFilter) filter).rangeStart, ((Float4EqFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4LtFilter) {
            return Float4LtFilter.evaluate(in, inOffset, ((Float4LtFilter) filter).rangeStart, ((Float4LtFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4LteFilter) {
            return Float4LteFilter.evaluate(in, inOffset, ((Float4LteFilter) filter).rangeStart, ((Float4LteFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4GtFilter) {
            return Float4GtFilter.evaluate(in, inOffset, ((Float4GtFilter) filter).rangeStart, ((Float4GtFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4GteFilter) {
            return Float4GteFilter.evaluate(in, inOffset, ((Float4GteFilter) filter).rangeStart, ((Float4GteFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenOOFilter) {
            return Float4BetweenOOFilter.evaluate(in, inOffset, ((Float4BetweenOOFilter) filter).rangeStart, ((Float4BetweenOOFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenOCFilter) {
            return Float4BetweenOCFilter.evaluate(in, inOffset, ((Float4BetweenOCFilter) filter).rangeStart, ((Float4BetweenOCFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenCCFilter) {
            return Float4BetweenCCFilter.evaluate(in, inOffset, ((Float4BetweenCCFilter) filter).rangeStart, ((Float4BetweenCCFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat4Vector.Mutator && filter instanceof Float4BetweenCOFilter) {
            return Float4BetweenCOFilter.evaluate(in, inOffset, ((Float4BetweenCOFilter) filter).rangeStart, ((Float4BetweenCOFilter) filter).rangeEnd, (NullableFloat4Vector.Mutator) mutator);
        }
        // Float8 group, with the same two-condition guard as every branch in this method.
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8EqFilter) {
            return Float8EqFilter.evaluate(in, inOffset, ((Float8EqFilter) filter).rangeStart, ((Float8EqFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8LtFilter) {
            return Float8LtFilter.evaluate(in, inOffset, ((Float8LtFilter) filter).rangeStart, ((Float8LtFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8LteFilter) {
            return Float8LteFilter.evaluate(in, inOffset, ((Float8LteFilter) filter).rangeStart, ((Float8LteFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8GtFilter) {
            return Float8GtFilter.evaluate(in, inOffset, ((Float8GtFilter) filter).rangeStart, ((Float8GtFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8GteFilter) {
            return Float8GteFilter.evaluate(in, inOffset, ((Float8GteFilter) filter).rangeStart, ((Float8GteFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenOOFilter) {
            return Float8BetweenOOFilter.evaluate(in, inOffset, ((Float8BetweenOOFilter) filter).rangeStart, ((Float8BetweenOOFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenOCFilter) {
            return Float8BetweenOCFilter.evaluate(in, inOffset, ((Float8BetweenOCFilter) filter).rangeStart, ((Float8BetweenOCFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenCCFilter) {
            return Float8BetweenCCFilter.evaluate(in, inOffset, ((Float8BetweenCCFilter) filter).rangeStart, ((Float8BetweenCCFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        if (mutator instanceof NullableFloat8Vector.Mutator && filter instanceof Float8BetweenCOFilter) {
            return Float8BetweenCOFilter.evaluate(in, inOffset, ((Float8BetweenCOFilter) filter).rangeStart, ((Float8BetweenCOFilter) filter).rangeEnd, (NullableFloat8Vector.Mutator) mutator);
        }
        // TimeMilli group; the filter's class alone, not its bound values, decides the branch.
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliEqFilter) {
            return TimeMilliEqFilter.evaluate(in, inOffset, ((TimeMilliEqFilter) filter).rangeStart, ((TimeMilliEqFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliLtFilter) {
            return TimeMilliLtFilter.evaluate(in, inOffset, ((TimeMilliLtFilter) filter).rangeStart, ((TimeMilliLtFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliLteFilter) {
            return TimeMilliLteFilter.evaluate(in, inOffset, ((TimeMilliLteFilter) filter).rangeStart, ((TimeMilliLteFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliGtFilter) {
            return TimeMilliGtFilter.evaluate(in, inOffset, ((TimeMilliGtFilter) filter).rangeStart, ((TimeMilliGtFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliGteFilter) {
            return TimeMilliGteFilter.evaluate(in, inOffset, ((TimeMilliGteFilter) filter).rangeStart, ((TimeMilliGteFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        // TimeMilli between in the four-argument form passes the bounds read from the filter in
        // start, end order.
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenOOFilter) {
            return TimeMilliBetweenOOFilter.evaluate(in, inOffset, ((TimeMilliBetweenOOFilter) filter).rangeStart, ((TimeMilliBetweenOOFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenOCFilter) {
            return TimeMilliBetweenOCFilter.evaluate(in, inOffset, ((TimeMilliBetweenOCFilter) filter).rangeStart, ((TimeMilliBetweenOCFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenCCFilter) {
            return TimeMilliBetweenCCFilter.evaluate(in, inOffset, ((TimeMilliBetweenCCFilter) filter).rangeStart, ((TimeMilliBetweenCCFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeMilliVector.Mutator && filter instanceof TimeMilliBetweenCOFilter) {
            return TimeMilliBetweenCOFilter.evaluate(in, inOffset, ((TimeMilliBetweenCOFilter) filter).rangeStart, ((TimeMilliBetweenCOFilter) filter).rangeEnd, (NullableTimeMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliEqFilter) {
            return DateMilliEqFilter.evaluate(in, inOffset, ((DateMilliEqFilter) filter).rangeStart, ((DateMilliEqFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLtFilter) {
            return DateMilliLtFilter.evaluate(in, inOffset, ((DateMilliLtFilter) filter).rangeStart, ((DateMilliLtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliLteFilter) {
            return DateMilliLteFilter.evaluate(in, inOffset, ((DateMilliLteFilter) filter).rangeStart, ((DateMilliLteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGtFilter) {
            return DateMilliGtFilter.evaluate(in, inOffset, ((DateMilliGtFilter) filter).rangeStart, ((DateMilliGtFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliGteFilter) {
            return DateMilliGteFilter.evaluate(in, inOffset, ((DateMilliGteFilter) filter).rangeStart, ((DateMilliGteFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOOFilter) {
            return DateMilliBetweenOOFilter.evaluate(in, inOffset, ((DateMilliBetweenOOFilter) filter).rangeStart, ((DateMilliBetweenOOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenOCFilter) {
            return DateMilliBetweenOCFilter.evaluate(in, inOffset, ((DateMilliBetweenOCFilter) filter).rangeStart, ((DateMilliBetweenOCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCCFilter) {
            return DateMilliBetweenCCFilter.evaluate(in, inOffset, ((DateMilliBetweenCCFilter) filter).rangeStart, ((DateMilliBetweenCCFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableDateMilliVector.Mutator && filter instanceof DateMilliBetweenCOFilter) {
            return DateMilliBetweenCOFilter.evaluate(in, inOffset, ((DateMilliBetweenCOFilter) filter).rangeStart, ((DateMilliBetweenCOFilter) filter).rangeEnd, (NullableDateMilliVector.Mutator) mutator);
        }
        // TimeStamp group; each branch needs a NullableTimeStampMilliVector.Mutator together with
        // a TimeStampMilli filter class.
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliEqFilter) {
            return TimeStampMilliEqFilter.evaluate(in, inOffset, ((TimeStampMilliEqFilter) filter).rangeStart, ((TimeStampMilliEqFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLtFilter) {
            return TimeStampMilliLtFilter.evaluate(in, inOffset, ((TimeStampMilliLtFilter) filter).rangeStart, ((TimeStampMilliLtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLteFilter) {
            return TimeStampMilliLteFilter.evaluate(in, inOffset, ((TimeStampMilliLteFilter) filter).rangeStart, ((TimeStampMilliLteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGtFilter) {
            return TimeStampMilliGtFilter.evaluate(in, inOffset, ((TimeStampMilliGtFilter) filter).rangeStart, ((TimeStampMilliGtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGteFilter) {
            return TimeStampMilliGteFilter.evaluate(in, inOffset, ((TimeStampMilliGteFilter) filter).rangeStart, ((TimeStampMilliGteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOOFilter) {
            return TimeStampMilliBetweenOOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOOFilter) filter).rangeStart, ((TimeStampMilliBetweenOOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOCFilter) {
            return TimeStampMilliBetweenOCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOCFilter) filter).rangeStart, ((TimeStampMilliBetweenOCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCCFilter) {
            return TimeStampMilliBetweenCCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCCFilter) filter).rangeStart, ((TimeStampMilliBetweenCCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCOFilter) {
            return TimeStampMilliBetweenCOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCOFilter) filter).rangeStart, ((TimeStampMilliBetweenCOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliEqFilter) {
            return TimeStampMilliEqFilter.evaluate(in, inOffset, ((TimeStampMilliEqFilter) filter).rangeStart, ((TimeStampMilliEqFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLtFilter) {
            return TimeStampMilliLtFilter.evaluate(in, inOffset, ((TimeStampMilliLtFilter) filter).rangeStart, ((TimeStampMilliLtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliLteFilter) {
            return TimeStampMilliLteFilter.evaluate(in, inOffset, ((TimeStampMilliLteFilter) filter).rangeStart, ((TimeStampMilliLteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGtFilter) {
            return TimeStampMilliGtFilter.evaluate(in, inOffset, ((TimeStampMilliGtFilter) filter).rangeStart, ((TimeStampMilliGtFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliGteFilter) {
            return TimeStampMilliGteFilter.evaluate(in, inOffset, ((TimeStampMilliGteFilter) filter).rangeStart, ((TimeStampMilliGteFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOOFilter) {
            return TimeStampMilliBetweenOOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOOFilter) filter).rangeStart, ((TimeStampMilliBetweenOOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenOCFilter) {
            return TimeStampMilliBetweenOCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenOCFilter) filter).rangeStart, ((TimeStampMilliBetweenOCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCCFilter) {
            return TimeStampMilliBetweenCCFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCCFilter) filter).rangeStart, ((TimeStampMilliBetweenCCFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        if (mutator instanceof NullableTimeStampMilliVector.Mutator && filter instanceof TimeStampMilliBetweenCOFilter) {
            return TimeStampMilliBetweenCOFilter.evaluate(in, inOffset, ((TimeStampMilliBetweenCOFilter) filter).rangeStart, ((TimeStampMilliBetweenCOFilter) filter).rangeEnd, (NullableTimeStampMilliVector.Mutator) mutator);
        }
        // VarChar group; the int produced by VarCharEqFilter.evaluate or its siblings is passed
        // back untouched.
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharEqFilter) {
            return VarCharEqFilter.evaluate(in, inOffset, ((VarCharEqFilter) filter).rangeStart, ((VarCharEqFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharLtFilter) {
            return VarCharLtFilter.evaluate(in, inOffset, ((VarCharLtFilter) filter).rangeStart, ((VarCharLtFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharLteFilter) {
            return VarCharLteFilter.evaluate(in, inOffset, ((VarCharLteFilter) filter).rangeStart, ((VarCharLteFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharGtFilter) {
            return VarCharGtFilter.evaluate(in, inOffset, ((VarCharGtFilter) filter).rangeStart, ((VarCharGtFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharGteFilter) {
            return VarCharGteFilter.evaluate(in, inOffset, ((VarCharGteFilter) filter).rangeStart, ((VarCharGteFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenOOFilter) {
            return VarCharBetweenOOFilter.evaluate(in, inOffset, ((VarCharBetweenOOFilter) filter).rangeStart, ((VarCharBetweenOOFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenOCFilter) {
            return VarCharBetweenOCFilter.evaluate(in, inOffset, ((VarCharBetweenOCFilter) filter).rangeStart, ((VarCharBetweenOCFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenCCFilter) {
            return VarCharBetweenCCFilter.evaluate(in, inOffset, ((VarCharBetweenCCFilter) filter).rangeStart, ((VarCharBetweenCCFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarCharVector.Mutator && filter instanceof VarCharBetweenCOFilter) {
            return VarCharBetweenCOFilter.evaluate(in, inOffset, ((VarCharBetweenCOFilter) filter).rangeStart, ((VarCharBetweenCOFilter) filter).rangeEnd, (NullableVarCharVector.Mutator) mutator);
        }
        // VarBinary group, which closes the typed dispatch. An unmatched pair reaches the fallback
        // call that follows, which gets in, inOffset, filter and mutator.
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryEqFilter) {
            return VarBinaryEqFilter.evaluate(in, inOffset, ((VarBinaryEqFilter) filter).rangeStart, ((VarBinaryEqFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryLtFilter) {
            return VarBinaryLtFilter.evaluate(in, inOffset, ((VarBinaryLtFilter) filter).rangeStart, ((VarBinaryLtFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryLteFilter) {
            return VarBinaryLteFilter.evaluate(in, inOffset, ((VarBinaryLteFilter) filter).rangeStart, ((VarBinaryLteFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryGtFilter) {
            return VarBinaryGtFilter.evaluate(in, inOffset, ((VarBinaryGtFilter) filter).rangeStart, ((VarBinaryGtFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryGteFilter) {
            return VarBinaryGteFilter.evaluate(in, inOffset, ((VarBinaryGteFilter) filter).rangeStart, ((VarBinaryGteFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenOOFilter) {
            return VarBinaryBetweenOOFilter.evaluate(in, inOffset, ((VarBinaryBetweenOOFilter) filter).rangeStart, ((VarBinaryBetweenOOFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenOCFilter) {
            return VarBinaryBetweenOCFilter.evaluate(in, inOffset, ((VarBinaryBetweenOCFilter) filter).rangeStart, ((VarBinaryBetweenOCFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenCCFilter) {
            return VarBinaryBetweenCCFilter.evaluate(in, inOffset, ((VarBinaryBetweenCCFilter) filter).rangeStart, ((VarBinaryBetweenCCFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        if (mutator instanceof NullableVarBinaryVector.Mutator && filter instanceof VarBinaryBetweenCOFilter) {
            return VarBinaryBetweenCOFilter.evaluate(in, inOffset, ((VarBinaryBetweenCOFilter) filter).rangeStart, ((VarBinaryBetweenCOFilter) filter).rangeEnd, (NullableVarBinaryVector.Mutator) mutator);
        }
        //Fallback
        return FilterFallback.evaluate(in, inOffset, filter, mutator);
    }

    /**
     * Boolean-column counterpart: values come from a BooleanValuesReader instead of an ArrowBuf.
     * Only a NullableBitVector.Mutator paired with one of the nine Bit filter classes is
     * dispatched, and inOffset and outputIndex are forwarded untouched. Any other pair, such as an
     * IntEqFilter handed to this overload, goes to FilterFallback.evaluate with the reader.
     */
    public static int evaluate(BooleanValuesReader reader, int inOffset, ParquetFilter filter, ValueVector.Mutator mutator, int outputIndex) {

        // Bit filters built by generateFilter from an Integer bound land here; the reader, not a
        // buffer, is passed to the static evaluate.
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitEqFilter) {
            return BitEqFilter.evaluate(reader, inOffset, ((BitEqFilter) filter).rangeStart, ((BitEqFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        // Ordering comparisons on Bit columns are dispatched like equality; BitLtFilter decides
        // what its bounds mean for a single bit.
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitLtFilter) {
            return BitLtFilter.evaluate(reader, inOffset, ((BitLtFilter) filter).rangeStart, ((BitLtFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitLteFilter) {
            return BitLteFilter.evaluate(reader, inOffset, ((BitLteFilter) filter).rangeStart, ((BitLteFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        // Bit gt and gte are dispatched the same way as lt and lte, and each mutator cast is
        // guarded by the instanceof before it.
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitGtFilter) {
            return BitGtFilter.evaluate(reader, inOffset, ((BitGtFilter) filter).rangeStart, ((BitGtFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitGteFilter) {
            return BitGteFilter.evaluate(reader, inOffset, ((BitGteFilter) filter).rangeStart, ((BitGteFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        // Bit between filters come from generateBetween; as in the ArrowBuf overloads, open or
        // closed is encoded in the class.
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitBetweenOOFilter) {
            return BitBetweenOOFilter.evaluate(reader, inOffset, ((BitBetweenOOFilter) filter).rangeStart, ((BitBetweenOOFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitBetweenOCFilter) {
            return BitBetweenOCFilter.evaluate(reader, inOffset, ((BitBetweenOCFilter) filter).rangeStart, ((BitBetweenOCFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitBetweenCCFilter) {
            return BitBetweenCCFilter.evaluate(reader, inOffset, ((BitBetweenCCFilter) filter).rangeStart, ((BitBetweenCCFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        // Last typed branch. A Bit filter whose mutator is not a NullableBitVector.Mutator skips
        // all nine branches and uses the fallback.
        if (mutator instanceof NullableBitVector.Mutator && filter instanceof BitBetweenCOFilter) {
            return BitBetweenCOFilter.evaluate(reader, inOffset, ((BitBetweenCOFilter) filter).rangeStart, ((BitBetweenCOFilter) filter).rangeEnd, (NullableBitVector.Mutator) mutator, outputIndex);
        }
        //Fallback
        return FilterFallback.evaluate(reader, inOffset, filter, mutator, outputIndex);
    }
}
