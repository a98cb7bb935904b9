/*
 * Chooses and builds the ColumnReader for one Parquet column, keyed first on the concrete Arrow
 * output vector class and, for filtering readers, also on the class of the ParquetFilter. Three
 * kinds are built: filtering readers driven by a filter, delta readers that also take a deltas
 * vector, and simple readers. Each one receives the factory's fixed maxEvalCount, the column's
 * metrics and a freshly made tracer. DateBehavior picks the date-reader family and an INT96 flag
 * picks the timestamp family, so a caller applies the static convertIfNecessary to a filter, with
 * the same DateBehavior and flag, before handing it to getFilteringReader. The public delta and
 * simple entry points unwrap a UnionVector to the child vector for the column's Arrow type and
 * wrap the child's reader in a UnionColumnReaderWrapper; any vector or filter pairing without a
 * branch ends in UnsupportedOperationException.
 */
package com.quarinex.parquet.reader.column;

import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.OutputColumn;
import com.quarinex.parquet.reader.column.generics.BigIntBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntDeltaReader;
import com.quarinex.parquet.reader.column.generics.BigIntEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.BigIntSimpleReader;
import com.quarinex.parquet.reader.column.generics.BitBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitDeltaReader;
import com.quarinex.parquet.reader.column.generics.BitEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.BitSimpleReader;
import com.quarinex.parquet.reader.column.generics.ColumnDecodingTracer;
import com.quarinex.parquet.reader.column.generics.ColumnDecodingTracerDetailed;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenCCCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenCCPotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenCOCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenCOPotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenOCCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenOCPotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenOOCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliBetweenOOPotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliCorruptDeltaReader;
import com.quarinex.parquet.reader.column.generics.DateMilliCorruptSimpleReader;
import com.quarinex.parquet.reader.column.generics.DateMilliDeltaReader;
import com.quarinex.parquet.reader.column.generics.DateMilliEqCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliEqPotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliGtCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliGtPotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliGteCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliGtePotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliLtCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliLtPotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliLteCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliLtePotentialCorruptFilteringReader;
import com.quarinex.parquet.reader.column.generics.DateMilliPotentialCorruptDeltaReader;
import com.quarinex.parquet.reader.column.generics.DateMilliPotentialCorruptSimpleReader;
import com.quarinex.parquet.reader.column.generics.DateMilliSimpleReader;
import com.quarinex.parquet.reader.column.generics.Float4BetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4BetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4BetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4BetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4DeltaReader;
import com.quarinex.parquet.reader.column.generics.Float4EqFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4GtFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4GteFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4LtFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4LteFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float4SimpleReader;
import com.quarinex.parquet.reader.column.generics.Float8BetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8BetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8BetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8BetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8DeltaReader;
import com.quarinex.parquet.reader.column.generics.Float8EqFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8GtFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8GteFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8LtFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8LteFilteringReader;
import com.quarinex.parquet.reader.column.generics.Float8SimpleReader;
import com.quarinex.parquet.reader.column.generics.IntBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntDeltaReader;
import com.quarinex.parquet.reader.column.generics.IntEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.IntSimpleReader;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.column.generics.TimeMilliBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliDeltaReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeMilliSimpleReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilli96DeltaReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilli96SimpleReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenCC96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenCO96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenOC96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenOO96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliDeltaReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliEq96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliGt96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliGte96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliLt96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliLte96FilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.TimeStampMilliSimpleReader;
import com.quarinex.parquet.reader.column.generics.UnionColumnReaderWrapper;
import com.quarinex.parquet.reader.column.generics.VarBinaryBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryDeltaReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinaryLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarBinarySimpleReader;
import com.quarinex.parquet.reader.column.generics.VarCharBetweenCCFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharBetweenCOFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharBetweenOCFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharBetweenOOFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharDeltaReader;
import com.quarinex.parquet.reader.column.generics.VarCharEqFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharGtFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharGteFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharLtFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharLteFilteringReader;
import com.quarinex.parquet.reader.column.generics.VarCharSimpleReader;
import com.quarinex.parquet.reader.filter.BigIntBetweenCCFilter;
import com.quarinex.parquet.reader.filter.BigIntBetweenCOFilter;
import com.quarinex.parquet.reader.filter.BigIntBetweenOCFilter;
import com.quarinex.parquet.reader.filter.BigIntBetweenOOFilter;
import com.quarinex.parquet.reader.filter.BigIntEqFilter;
import com.quarinex.parquet.reader.filter.BigIntGtFilter;
import com.quarinex.parquet.reader.filter.BigIntGteFilter;
import com.quarinex.parquet.reader.filter.BigIntLtFilter;
import com.quarinex.parquet.reader.filter.BigIntLteFilter;
import com.quarinex.parquet.reader.filter.BitBetweenCCFilter;
import com.quarinex.parquet.reader.filter.BitBetweenCOFilter;
import com.quarinex.parquet.reader.filter.BitBetweenOCFilter;
import com.quarinex.parquet.reader.filter.BitBetweenOOFilter;
import com.quarinex.parquet.reader.filter.BitEqFilter;
import com.quarinex.parquet.reader.filter.BitGtFilter;
import com.quarinex.parquet.reader.filter.BitGteFilter;
import com.quarinex.parquet.reader.filter.BitLtFilter;
import com.quarinex.parquet.reader.filter.BitLteFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCOCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCOFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCOPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOFilter;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliEqCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliEqFilter;
import com.quarinex.parquet.reader.filter.DateMilliEqPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliGtCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliGtFilter;
import com.quarinex.parquet.reader.filter.DateMilliGtPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliGteCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliGteFilter;
import com.quarinex.parquet.reader.filter.DateMilliGtePotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliLtCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliLtFilter;
import com.quarinex.parquet.reader.filter.DateMilliLtPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliLteCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliLteFilter;
import com.quarinex.parquet.reader.filter.DateMilliLtePotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.Float4BetweenCCFilter;
import com.quarinex.parquet.reader.filter.Float4BetweenCOFilter;
import com.quarinex.parquet.reader.filter.Float4BetweenOCFilter;
import com.quarinex.parquet.reader.filter.Float4BetweenOOFilter;
import com.quarinex.parquet.reader.filter.Float4EqFilter;
import com.quarinex.parquet.reader.filter.Float4GtFilter;
import com.quarinex.parquet.reader.filter.Float4GteFilter;
import com.quarinex.parquet.reader.filter.Float4LtFilter;
import com.quarinex.parquet.reader.filter.Float4LteFilter;
import com.quarinex.parquet.reader.filter.Float8BetweenCCFilter;
import com.quarinex.parquet.reader.filter.Float8BetweenCOFilter;
import com.quarinex.parquet.reader.filter.Float8BetweenOCFilter;
import com.quarinex.parquet.reader.filter.Float8BetweenOOFilter;
import com.quarinex.parquet.reader.filter.Float8EqFilter;
import com.quarinex.parquet.reader.filter.Float8GtFilter;
import com.quarinex.parquet.reader.filter.Float8GteFilter;
import com.quarinex.parquet.reader.filter.Float8LtFilter;
import com.quarinex.parquet.reader.filter.Float8LteFilter;
import com.quarinex.parquet.reader.filter.IntBetweenCCFilter;
import com.quarinex.parquet.reader.filter.IntBetweenCOFilter;
import com.quarinex.parquet.reader.filter.IntBetweenOCFilter;
import com.quarinex.parquet.reader.filter.IntBetweenOOFilter;
import com.quarinex.parquet.reader.filter.IntEqFilter;
import com.quarinex.parquet.reader.filter.IntGtFilter;
import com.quarinex.parquet.reader.filter.IntGteFilter;
import com.quarinex.parquet.reader.filter.IntLtFilter;
import com.quarinex.parquet.reader.filter.IntLteFilter;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenCCFilter;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenCOFilter;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenOCFilter;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenOOFilter;
import com.quarinex.parquet.reader.filter.TimeMilliEqFilter;
import com.quarinex.parquet.reader.filter.TimeMilliGtFilter;
import com.quarinex.parquet.reader.filter.TimeMilliGteFilter;
import com.quarinex.parquet.reader.filter.TimeMilliLtFilter;
import com.quarinex.parquet.reader.filter.TimeMilliLteFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCC96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCCFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCO96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCOFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOC96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOCFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOO96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOOFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliEq96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliEqFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliGt96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliGtFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliGte96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliGteFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliLt96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliLtFilter;
import com.quarinex.parquet.reader.filter.TimeStampMilliLte96Filter;
import com.quarinex.parquet.reader.filter.TimeStampMilliLteFilter;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenCCFilter;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenCOFilter;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenOCFilter;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenOOFilter;
import com.quarinex.parquet.reader.filter.VarBinaryEqFilter;
import com.quarinex.parquet.reader.filter.VarBinaryGtFilter;
import com.quarinex.parquet.reader.filter.VarBinaryGteFilter;
import com.quarinex.parquet.reader.filter.VarBinaryLtFilter;
import com.quarinex.parquet.reader.filter.VarBinaryLteFilter;
import com.quarinex.parquet.reader.filter.VarCharBetweenCCFilter;
import com.quarinex.parquet.reader.filter.VarCharBetweenCOFilter;
import com.quarinex.parquet.reader.filter.VarCharBetweenOCFilter;
import com.quarinex.parquet.reader.filter.VarCharBetweenOOFilter;
import com.quarinex.parquet.reader.filter.VarCharEqFilter;
import com.quarinex.parquet.reader.filter.VarCharGtFilter;
import com.quarinex.parquet.reader.filter.VarCharGteFilter;
import com.quarinex.parquet.reader.filter.VarCharLtFilter;
import com.quarinex.parquet.reader.filter.VarCharLteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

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
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.complex.UnionVector;
import org.apache.arrow.vector.types.Types;

/**
 * Decides which reader should be used for values of a particular column
 */
public class ColumnReaderFactory {

  /**
   * Set once in the constructor and passed unchanged into every reader this factory builds, in
   * every path. getMaxEvalCount exposes it so callers can read the same value the readers were
   * given.
   */
  private final int maxEvalCount;
  /**
   * Chooses among the plain, Corrupt and PotentialCorrupt date readers in the delta and simple
   * paths: FIX gives Corrupt, DETECT gives PotentialCorrupt, and any other value gives the plain
   * reader. getFilteringReader never reads this field; there the filter's class carries that
   * choice, which is why convertIfNecessary must be given the same value.
   */
  private final DateBehavior dateBehavior;
  /**
   * Read by getTracer on every call. The field is final, so every reader built by one factory gets
   * the same tracer class, detailed or basic.
   */
  private final boolean enableDetailedTracing;

  /**
   * Only stores the three settings, with no checks. A null dateBehavior is kept as is: in the
   * reader chains it compares unequal to both FIX and DETECT, so date columns get the plain
   * reader.
   */
  public ColumnReaderFactory(int maxEvalCount, DateBehavior dateBehavior, boolean enableDetailedTracing) {
    this.maxEvalCount = maxEvalCount;
    // The factory never changes this after construction, so one factory builds date readers of a
    // single family for its whole life.
    this.dateBehavior = dateBehavior;
    this.enableDetailedTracing = enableDetailedTracing;
  }

  /**
   * Rewrites a filter into the variant that getFilteringReader expects for the column. An INT96
   * timestamp column gives the 96 form; otherwise DETECT gives the PotentialCorrupt form, FIX gives
   * the Corrupt form, and anything else returns the filter unchanged. The method is static and
   * takes its own DateBehavior, so callers should pass the same value they gave the factory.
   * Otherwise a date column's filtering reader and its delta or simple reader would follow
   * different date rules. Every other filter passes through the DETECT and FIX branches, not only
   * date filters. So each filter's toPotentialCorrupt and toCorrupt must return a type that the
   * matching vector block in getFilteringReader still recognizes, or that method ends in its
   * exception.
   */
  public static ParquetFilter convertIfNecessary(ParquetFilter filter, DateBehavior dateBehavior, boolean isInt96Timestamp) {
    // isInt96Timestamp is checked first: an INT96 column is never a date column, and its filter
    // must be in the 96 form whatever the dateBehavior.
    if (isInt96Timestamp) {
      // to96 wins even when dateBehavior is FIX or DETECT. For example, an INT96 column under FIX
      // gets to96 and never toCorrupt. The first NullableTimeStampMilliVector block in
      // getFilteringReader then looks for a TimeStampMilli 96 filter class.
      return filter.to96();
    } else if (dateBehavior == DateBehavior.DETECT) {
      // Under DETECT the result is looked for in the second NullableDateMilliVector block of
      // getFilteringReader, after the Corrupt block has failed to match.
      return filter.toPotentialCorrupt();
    } else if (dateBehavior == DateBehavior.FIX) {
      // Under FIX the result is looked for in the first NullableDateMilliVector block of
      // getFilteringReader, which is tested before the other two date blocks.
      return filter.toCorrupt();
    } else {
      // The same object is returned, not a copy, so the caller and the reader built from it share
      // one filter instance. This is also the only branch where a null filter passes without a
      // method being called on it; the other three branches would throw NullPointerException on
      // null.
      return filter;
    }
  }

  /**
   * A new tracer is built on each call, so no two readers share one, and each branch in the reader
   * chains calls this exactly once for the reader it builds. Only enableDetailedTracing decides
   * between the two tracer classes.
   */
  private ColumnDecodingTracer getTracer() {
    if (enableDetailedTracing) {
      // The detailed tracer class is used only when the factory was built with tracing enabled.
      return new ColumnDecodingTracerDetailed();
    } else {
      // The default tracer, used whenever the factory was built with tracing disabled.
      return new ColumnDecodingTracer();
    }
  }

  /**
   * Returns the value every reader from this factory was constructed with; it cannot differ
   * between calls.
   */
  public int getMaxEvalCount() {
    return maxEvalCount;
  }

  /**
   * Walks the vector-type blocks from top to bottom. Inside a block, the first filter class whose
   * instanceof test passes picks the reader. That reader gets the cast filter, the pages, the cast
   * vector, maxEvalCount, deltas, colMetrics and a new tracer, in that order; deltas comes after
   * maxEvalCount here but before it in the delta readers. There is no UnionVector handling here,
   * unlike the delta and simple entry points. So a union output, or a vector with no block,
   * reaches the exception at the end.
   */
  public ColumnReader getFilteringReader(PageIterator pages, ParquetFilter filter, ValueVector outputVector, SimpleIntVector deltas, Metrics.ColMetrics colMetrics) {
    // Field ValueVector and Filter types guide the specific type readers used
    if (outputVector instanceof NullableBitVector) {
      // Example: a NullableBitVector with a BitGteFilter fails the Eq, Lt, Lte and Gt tests and
      // gets its reader on the fifth test. With an Int filter instead, all nine tests here fail.
      // No later vector block matches a Bit vector, so the method throws.
      if (filter instanceof BitEqFilter) {
        return new BitEqFilteringReader((BitEqFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitLtFilter) {
        return new BitLtFilteringReader((BitLtFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitLteFilter) {
        return new BitLteFilteringReader((BitLteFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitGtFilter) {
        return new BitGtFilteringReader((BitGtFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitGteFilter) {
        return new BitGteFilteringReader((BitGteFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitBetweenOOFilter) {
        // Each of the four Between classes has its own test, and the first test that passes
        // decides the reader. If one filter class ever extended another, the order of these tests
        // would decide which reader is built; every block in this method keeps the same order.
        return new BitBetweenOOFilteringReader((BitBetweenOOFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitBetweenOCFilter) {
        return new BitBetweenOCFilteringReader((BitBetweenOCFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitBetweenCCFilter) {
        return new BitBetweenCCFilteringReader((BitBetweenCCFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BitBetweenCOFilter) {
        return new BitBetweenCOFilteringReader((BitBetweenCOFilter) filter, pages, (NullableBitVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Corrupt date filters are tested first of the three date blocks, and convertIfNecessary
    // produces them under FIX. If a NullableDateMilliVector's filter is not one of these nine
    // types, no reader is returned here. Control moves on to the PotentialCorrupt block and then
    // to the plain date block further down.
    if (outputVector instanceof NullableDateMilliVector) {
      if (filter instanceof DateMilliEqCorruptFilter) {
        // Each Corrupt filter gets the matching Corrupt filtering reader. Under FIX the delta and
        // simple paths also pick Corrupt date readers, so all readers for the column follow one
        // set of date rules.
        return new DateMilliEqCorruptFilteringReader((DateMilliEqCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliLtCorruptFilter) {
        return new DateMilliLtCorruptFilteringReader((DateMilliLtCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliLteCorruptFilter) {
        return new DateMilliLteCorruptFilteringReader((DateMilliLteCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliGtCorruptFilter) {
        return new DateMilliGtCorruptFilteringReader((DateMilliGtCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliGteCorruptFilter) {
        return new DateMilliGteCorruptFilteringReader((DateMilliGteCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenOOCorruptFilter) {
        return new DateMilliBetweenOOCorruptFilteringReader((DateMilliBetweenOOCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenOCCorruptFilter) {
        return new DateMilliBetweenOCCorruptFilteringReader((DateMilliBetweenOCCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenCCCorruptFilter) {
        return new DateMilliBetweenCCCorruptFilteringReader((DateMilliBetweenCCCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenCOCorruptFilter) {
        return new DateMilliBetweenCOCorruptFilteringReader((DateMilliBetweenCOCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Second test of the same vector class, this time for PotentialCorrupt filters, which
    // convertIfNecessary produces under DETECT. Any non-date vector fails this outer test at once,
    // at the cost of a single instanceof.
    if (outputVector instanceof NullableDateMilliVector) {
      if (filter instanceof DateMilliEqPotentialCorruptFilter) {
        // Under DETECT the delta and simple paths build PotentialCorrupt date readers as well,
        // matching the filtering reader chosen here.
        return new DateMilliEqPotentialCorruptFilteringReader((DateMilliEqPotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliLtPotentialCorruptFilter) {
        return new DateMilliLtPotentialCorruptFilteringReader((DateMilliLtPotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliLtePotentialCorruptFilter) {
        return new DateMilliLtePotentialCorruptFilteringReader((DateMilliLtePotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliGtPotentialCorruptFilter) {
        return new DateMilliGtPotentialCorruptFilteringReader((DateMilliGtPotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliGtePotentialCorruptFilter) {
        return new DateMilliGtePotentialCorruptFilteringReader((DateMilliGtePotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenOOPotentialCorruptFilter) {
        return new DateMilliBetweenOOPotentialCorruptFilteringReader((DateMilliBetweenOOPotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenOCPotentialCorruptFilter) {
        return new DateMilliBetweenOCPotentialCorruptFilteringReader((DateMilliBetweenOCPotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenCCPotentialCorruptFilter) {
        return new DateMilliBetweenCCPotentialCorruptFilteringReader((DateMilliBetweenCCPotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenCOPotentialCorruptFilter) {
        return new DateMilliBetweenCOPotentialCorruptFilteringReader((DateMilliBetweenCOPotentialCorruptFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Example: a NullableIntVector with an IntGteFilter takes nine instanceof tests. The Bit test
    // and both date tests fail, the Int test passes, then Eq, Lt, Lte and Gt fail, and the Gte
    // test builds IntGteFilteringReader.
    if (outputVector instanceof NullableIntVector) {
      if (filter instanceof IntEqFilter) {
        return new IntEqFilteringReader((IntEqFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntLtFilter) {
        return new IntLtFilteringReader((IntLtFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntLteFilter) {
        return new IntLteFilteringReader((IntLteFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntGtFilter) {
        return new IntGtFilteringReader((IntGtFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntGteFilter) {
        return new IntGteFilteringReader((IntGteFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntBetweenOOFilter) {
        return new IntBetweenOOFilteringReader((IntBetweenOOFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntBetweenOCFilter) {
        return new IntBetweenOCFilteringReader((IntBetweenOCFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntBetweenCCFilter) {
        return new IntBetweenCCFilteringReader((IntBetweenCCFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof IntBetweenCOFilter) {
        return new IntBetweenCOFilteringReader((IntBetweenCOFilter) filter, pages, (NullableIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // A vector of one numeric width never falls into another width's block. A NullableBigIntVector
    // paired with an IntEqFilter passes this outer test and fails all nine filter tests. It
    // matches none of the later vector blocks and ends in the exception, with no conversion
    // between widths.
    if (outputVector instanceof NullableBigIntVector) {
      if (filter instanceof BigIntEqFilter) {
        return new BigIntEqFilteringReader((BigIntEqFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntLtFilter) {
        return new BigIntLtFilteringReader((BigIntLtFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntLteFilter) {
        return new BigIntLteFilteringReader((BigIntLteFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntGtFilter) {
        return new BigIntGtFilteringReader((BigIntGtFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntGteFilter) {
        return new BigIntGteFilteringReader((BigIntGteFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntBetweenOOFilter) {
        return new BigIntBetweenOOFilteringReader((BigIntBetweenOOFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntBetweenOCFilter) {
        return new BigIntBetweenOCFilteringReader((BigIntBetweenOCFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntBetweenCCFilter) {
        return new BigIntBetweenCCFilteringReader((BigIntBetweenCCFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof BigIntBetweenCOFilter) {
        return new BigIntBetweenCOFilteringReader((BigIntBetweenCOFilter) filter, pages, (NullableBigIntVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Float4 and Float8 are separate vector classes with separate filter families. A Float8 filter
    // on a Float4 vector gets no reader here and ends in the exception.
    if (outputVector instanceof NullableFloat4Vector) {
      if (filter instanceof Float4EqFilter) {
        return new Float4EqFilteringReader((Float4EqFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4LtFilter) {
        return new Float4LtFilteringReader((Float4LtFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4LteFilter) {
        return new Float4LteFilteringReader((Float4LteFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4GtFilter) {
        return new Float4GtFilteringReader((Float4GtFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4GteFilter) {
        return new Float4GteFilteringReader((Float4GteFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4BetweenOOFilter) {
        return new Float4BetweenOOFilteringReader((Float4BetweenOOFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4BetweenOCFilter) {
        return new Float4BetweenOCFilteringReader((Float4BetweenOCFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4BetweenCCFilter) {
        return new Float4BetweenCCFilteringReader((Float4BetweenCCFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float4BetweenCOFilter) {
        return new Float4BetweenCOFilteringReader((Float4BetweenCOFilter) filter, pages, (NullableFloat4Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Float8 filters use the same test order as every other block: Eq, Lt, Lte, Gt, Gte, then the
    // four Between classes.
    if (outputVector instanceof NullableFloat8Vector) {
      if (filter instanceof Float8EqFilter) {
        return new Float8EqFilteringReader((Float8EqFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8LtFilter) {
        return new Float8LtFilteringReader((Float8LtFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8LteFilter) {
        return new Float8LteFilteringReader((Float8LteFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8GtFilter) {
        return new Float8GtFilteringReader((Float8GtFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8GteFilter) {
        return new Float8GteFilteringReader((Float8GteFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8BetweenOOFilter) {
        return new Float8BetweenOOFilteringReader((Float8BetweenOOFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8BetweenOCFilter) {
        return new Float8BetweenOCFilteringReader((Float8BetweenOCFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8BetweenCCFilter) {
        return new Float8BetweenCCFilteringReader((Float8BetweenCCFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof Float8BetweenCOFilter) {
        return new Float8BetweenCOFilteringReader((Float8BetweenCOFilter) filter, pages, (NullableFloat8Vector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // TimeMilli vectors have one filter family and no date or INT96 variant. Under DETECT or FIX
    // their filters still go through toPotentialCorrupt or toCorrupt, and any result that is not
    // one of the nine TimeMilli classes tested here ends in the exception.
    if (outputVector instanceof NullableTimeMilliVector) {
      if (filter instanceof TimeMilliEqFilter) {
        return new TimeMilliEqFilteringReader((TimeMilliEqFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliLtFilter) {
        return new TimeMilliLtFilteringReader((TimeMilliLtFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliLteFilter) {
        return new TimeMilliLteFilteringReader((TimeMilliLteFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliGtFilter) {
        return new TimeMilliGtFilteringReader((TimeMilliGtFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliGteFilter) {
        return new TimeMilliGteFilteringReader((TimeMilliGteFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliBetweenOOFilter) {
        return new TimeMilliBetweenOOFilteringReader((TimeMilliBetweenOOFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliBetweenOCFilter) {
        return new TimeMilliBetweenOCFilteringReader((TimeMilliBetweenOCFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliBetweenCCFilter) {
        return new TimeMilliBetweenCCFilteringReader((TimeMilliBetweenCCFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeMilliBetweenCOFilter) {
        return new TimeMilliBetweenCOFilteringReader((TimeMilliBetweenCOFilter) filter, pages, (NullableTimeMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Third and last date block, for plain date filters, which convertIfNecessary returns
    // unchanged when dateBehavior is neither DETECT nor FIX. A NullableDateMilliVector can run up
    // to 27 filter tests across the three date blocks. Only after all of them fail does it fall
    // through to the exception.
    if (outputVector instanceof NullableDateMilliVector) {
      if (filter instanceof DateMilliEqFilter) {
        // The plain date filtering reader pairs with DateMilliDeltaReader and
        // DateMilliSimpleReader, which the other two paths choose when dateBehavior is neither FIX
        // nor DETECT.
        return new DateMilliEqFilteringReader((DateMilliEqFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliLtFilter) {
        return new DateMilliLtFilteringReader((DateMilliLtFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliLteFilter) {
        return new DateMilliLteFilteringReader((DateMilliLteFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliGtFilter) {
        return new DateMilliGtFilteringReader((DateMilliGtFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliGteFilter) {
        return new DateMilliGteFilteringReader((DateMilliGteFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenOOFilter) {
        return new DateMilliBetweenOOFilteringReader((DateMilliBetweenOOFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenOCFilter) {
        return new DateMilliBetweenOCFilteringReader((DateMilliBetweenOCFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenCCFilter) {
        return new DateMilliBetweenCCFilteringReader((DateMilliBetweenCCFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof DateMilliBetweenCOFilter) {
        return new DateMilliBetweenCOFilteringReader((DateMilliBetweenCOFilter) filter, pages, (NullableDateMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Timestamp filters in their 96 form are matched first. convertIfNecessary produces them for
    // INT96 columns. A non-96 timestamp filter misses every branch here and is picked up by the
    // next block.
    if (outputVector instanceof NullableTimeStampMilliVector) {
      // The 96 filtering readers here pair with TimeStampMilli96DeltaReader and
      // TimeStampMilli96SimpleReader. The delta and simple paths choose those from the same
      // isInt96Timestamp flag that convertIfNecessary uses to produce the 96 filters.
      if (filter instanceof TimeStampMilliEq96Filter) {
        return new TimeStampMilliEq96FilteringReader((TimeStampMilliEq96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliLt96Filter) {
        return new TimeStampMilliLt96FilteringReader((TimeStampMilliLt96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliLte96Filter) {
        return new TimeStampMilliLte96FilteringReader((TimeStampMilliLte96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliGt96Filter) {
        return new TimeStampMilliGt96FilteringReader((TimeStampMilliGt96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliGte96Filter) {
        return new TimeStampMilliGte96FilteringReader((TimeStampMilliGte96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenOO96Filter) {
        return new TimeStampMilliBetweenOO96FilteringReader((TimeStampMilliBetweenOO96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenOC96Filter) {
        return new TimeStampMilliBetweenOC96FilteringReader((TimeStampMilliBetweenOC96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenCC96Filter) {
        return new TimeStampMilliBetweenCC96FilteringReader((TimeStampMilliBetweenCC96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenCO96Filter) {
        return new TimeStampMilliBetweenCO96FilteringReader((TimeStampMilliBetweenCO96Filter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Handles timestamp filters that were not converted to the 96 form.
    if (outputVector instanceof NullableTimeStampMilliVector) {
      // Example: a TimeStampMilliLtFilter on a NullableTimeStampMilliVector fails all nine tests
      // in the 96 block. This block then builds TimeStampMilliLtFilteringReader on its second
      // test.
      if (filter instanceof TimeStampMilliEqFilter) {
        return new TimeStampMilliEqFilteringReader((TimeStampMilliEqFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliLtFilter) {
        return new TimeStampMilliLtFilteringReader((TimeStampMilliLtFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliLteFilter) {
        return new TimeStampMilliLteFilteringReader((TimeStampMilliLteFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliGtFilter) {
        return new TimeStampMilliGtFilteringReader((TimeStampMilliGtFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliGteFilter) {
        return new TimeStampMilliGteFilteringReader((TimeStampMilliGteFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenOOFilter) {
        return new TimeStampMilliBetweenOOFilteringReader((TimeStampMilliBetweenOOFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenOCFilter) {
        return new TimeStampMilliBetweenOCFilteringReader((TimeStampMilliBetweenOCFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenCCFilter) {
        return new TimeStampMilliBetweenCCFilteringReader((TimeStampMilliBetweenCCFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof TimeStampMilliBetweenCOFilter) {
        return new TimeStampMilliBetweenCOFilteringReader((TimeStampMilliBetweenCOFilter) filter, pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // VarChar and VarBinary each have their own block. A VarChar filter on a
    // NullableVarBinaryVector, or the reverse, matches no branch and ends in the exception.
    if (outputVector instanceof NullableVarCharVector) {
      if (filter instanceof VarCharEqFilter) {
        return new VarCharEqFilteringReader((VarCharEqFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharLtFilter) {
        return new VarCharLtFilteringReader((VarCharLtFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharLteFilter) {
        return new VarCharLteFilteringReader((VarCharLteFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharGtFilter) {
        return new VarCharGtFilteringReader((VarCharGtFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharGteFilter) {
        return new VarCharGteFilteringReader((VarCharGteFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharBetweenOOFilter) {
        return new VarCharBetweenOOFilteringReader((VarCharBetweenOOFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharBetweenOCFilter) {
        return new VarCharBetweenOCFilteringReader((VarCharBetweenOCFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharBetweenCCFilter) {
        return new VarCharBetweenCCFilteringReader((VarCharBetweenCCFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarCharBetweenCOFilter) {
        return new VarCharBetweenCOFilteringReader((VarCharBetweenCOFilter) filter, pages, (NullableVarCharVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }
    // Last vector block. A vector that gets past it falls to the exception: a UnionVector, a
    // vector type with no block, or a known vector whose filter matched none of its tests.
    if (outputVector instanceof NullableVarBinaryVector) {
      if (filter instanceof VarBinaryEqFilter) {
        return new VarBinaryEqFilteringReader((VarBinaryEqFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryLtFilter) {
        return new VarBinaryLtFilteringReader((VarBinaryLtFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryLteFilter) {
        return new VarBinaryLteFilteringReader((VarBinaryLteFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryGtFilter) {
        return new VarBinaryGtFilteringReader((VarBinaryGtFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryGteFilter) {
        return new VarBinaryGteFilteringReader((VarBinaryGteFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryBetweenOOFilter) {
        return new VarBinaryBetweenOOFilteringReader((VarBinaryBetweenOOFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryBetweenOCFilter) {
        return new VarBinaryBetweenOCFilteringReader((VarBinaryBetweenOCFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryBetweenCCFilter) {
        return new VarBinaryBetweenCCFilteringReader((VarBinaryBetweenCCFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      } else if (filter instanceof VarBinaryBetweenCOFilter) {
        return new VarBinaryBetweenCOFilteringReader((VarBinaryBetweenCOFilter) filter, pages, (NullableVarBinaryVector) outputVector, maxEvalCount, deltas, colMetrics, getTracer());
      }
    }

    // Also reached for a null vector, since it fails every instanceof test. A null filter does the
    // same. String.format prints null arguments as "null" and otherwise uses toString, so the
    // message names both the filter and the vector that found no reader.
    throw new UnsupportedOperationException(String.format("Unable to find reader for filter %s and vector %s", filter, outputVector));
  }

  /**
   * Type of column reader depends on physical Parquet type and Field vector type
   */
  private ColumnReader getDeltaFilteringReader(PageIterator pages, SimpleIntVector deltas, final ValueVector outputVector, Metrics.ColMetrics colMetrics, boolean isInt96Timestamp) {
    // The delta path takes no filter; only the vector class, dateBehavior and isInt96Timestamp
    // decide the reader. Constructors here take pages, vector, deltas, maxEvalCount, colMetrics
    // and a tracer, with deltas before maxEvalCount, the reverse of the filtering readers.
    if (outputVector instanceof NullableBitVector) {
      return new BitDeltaReader(pages, (NullableBitVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    // The date choice follows convertIfNecessary: FIX gives the Corrupt reader, DETECT the
    // PotentialCorrupt reader, and anything else, null included, the plain reader. Example: with a
    // DETECT factory this returns DateMilliPotentialCorruptDeltaReader. The caller's filter,
    // converted with DETECT, has gone through toPotentialCorrupt, so the filtering and delta
    // readers for the column follow the same date rules.
    if (outputVector instanceof NullableDateMilliVector) {
      if (dateBehavior == DateBehavior.FIX) {
        // FIX: the Corrupt delta reader, the counterpart of the Corrupt filtering readers.
        return new DateMilliCorruptDeltaReader(pages, (NullableDateMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      } else if (dateBehavior == DateBehavior.DETECT) {
        // DETECT: the PotentialCorrupt delta reader, the counterpart of the PotentialCorrupt
        // filtering readers.
        return new DateMilliPotentialCorruptDeltaReader(pages, (NullableDateMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      } else {
        return new DateMilliDeltaReader(pages, (NullableDateMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      }
    }
    if (outputVector instanceof NullableDateMilliVector) {
      if (dateBehavior == DateBehavior.FIX) {
        return new DateMilliCorruptDeltaReader(pages, (NullableDateMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      } else if (dateBehavior == DateBehavior.DETECT) {
        return new DateMilliPotentialCorruptDeltaReader(pages, (NullableDateMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      } else {
        return new DateMilliDeltaReader(pages, (NullableDateMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      }
    }
    // Int, BigInt, Float4, Float8 and TimeMilli vectors each map to exactly one delta reader, with
    // no dependence on dateBehavior or isInt96Timestamp.
    if (outputVector instanceof NullableIntVector) {
      return new IntDeltaReader(pages, (NullableIntVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableBigIntVector) {
      return new BigIntDeltaReader(pages, (NullableBigIntVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableFloat4Vector) {
      return new Float4DeltaReader(pages, (NullableFloat4Vector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableFloat8Vector) {
      return new Float8DeltaReader(pages, (NullableFloat8Vector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableTimeMilliVector) {
      return new TimeMilliDeltaReader(pages, (NullableTimeMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableDateMilliVector) {
      return new DateMilliDeltaReader(pages, (NullableDateMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    // isInt96Timestamp matters only for timestamp vectors and is ignored for every other type
    // here. Example: passing true with a NullableIntVector still gives IntDeltaReader from the Int
    // test above.
    if (outputVector instanceof NullableTimeStampMilliVector) {
      if (isInt96Timestamp) {
        // INT96 columns get the 96 reader, which pairs with the 96 filters that convertIfNecessary
        // produces when the same flag is true.
        return new TimeStampMilli96DeltaReader(pages, (NullableTimeStampMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      } else {
        return new TimeStampMilliDeltaReader(pages, (NullableTimeStampMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
      }
    }
    if (outputVector instanceof NullableTimeStampMilliVector) {
      return new TimeStampMilliDeltaReader(pages, (NullableTimeStampMilliVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    // VarChar and VarBinary vectors each get their own delta reader; neither depends on either
    // flag.
    if (outputVector instanceof NullableVarCharVector) {
      return new VarCharDeltaReader(pages, (NullableVarCharVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableVarBinaryVector) {
      return new VarBinaryDeltaReader(pages, (NullableVarBinaryVector) outputVector, deltas, maxEvalCount, colMetrics, getTracer());
    }

    // Reached for any vector class without a test above, including null. The public overload sends
    // only a non-union vector or a union child here, and a union child comes from getVector.
    throw new UnsupportedOperationException(String.format("Unable to find delta reader for vector %s", outputVector));
  }

  /**
   * Entry point for delta readers. A plain vector is passed straight to the private overload. For
   * a UnionVector, the child vector for the column's Arrow type is looked up, the reader is built
   * on that child, and the reader is wrapped.
   */
  public ColumnReader getDeltaFilteringReader(PageIterator pages, SimpleIntVector deltas, OutputColumn outputColumn, Metrics.ColMetrics colMetrics, boolean isInt96Timestamp) {
    // The vector is read from the OutputColumn here. The union branch reads it again below,
    // because this local is overwritten with the child vector.
    ValueVector outputVector = outputColumn.getVector();
    // A non-union vector takes the short path with no wrapper, so the returned reader is built
    // directly on the column's own vector.
    if (!(outputVector instanceof UnionVector)) {
      return getDeltaFilteringReader(pages, deltas, outputVector, colMetrics, isInt96Timestamp);
    }
    // getVector keys on the column descriptor's Arrow type, not on what the union already holds,
    // and it throws for a type it has no case for, before any reader is built. Example: a column
    // whose Arrow type maps to FLOAT8 yields unionVector.getFloat8Vector(), and Float8DeltaReader
    // is built on it.
    outputVector = getVector((UnionVector) outputVector, outputColumn.getPath());
    // The same isInt96Timestamp flag is passed down, so a TIMESTAMPMILLI child of an INT96 column
    // still gets TimeStampMilli96DeltaReader.
    ColumnReader primitiveColReader = getDeltaFilteringReader(pages, deltas, outputVector, colMetrics, isInt96Timestamp);
    // outputColumn.getVector() is read again because the local now holds the child. The wrapper
    // receives the primitive reader, the union vector and the child vector.
    return new UnionColumnReaderWrapper(primitiveColReader, (UnionVector) outputColumn.getVector(), outputVector);
  }

  /**
   * Type of column reader depends on physical Parquet type and Field vector type
   */
  private ColumnReader getSimpleReader(PageIterator pages, final ValueVector outputVector, Metrics.ColMetrics colMetrics, boolean isInt96Timestamp) {
    // Follows the private delta chain branch for branch, without the deltas vector: constructors
    // here take pages, vector, maxEvalCount, colMetrics and a tracer.
    if (outputVector instanceof NullableBitVector) {
      return new BitSimpleReader(pages, (NullableBitVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    // Same FIX, DETECT and fallback choice as the delta path, read from the same final field. For
    // one factory, a date column's simple reader and delta reader always come from the same
    // family.
    if (outputVector instanceof NullableDateMilliVector) {
      if (dateBehavior == DateBehavior.FIX) {
        // FIX: the Corrupt simple reader, matching DateMilliCorruptDeltaReader in the delta path.
        return new DateMilliCorruptSimpleReader(pages, (NullableDateMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      } else if (dateBehavior == DateBehavior.DETECT) {
        // DETECT: the PotentialCorrupt simple reader, matching
        // DateMilliPotentialCorruptDeltaReader in the delta path.
        return new DateMilliPotentialCorruptSimpleReader(pages, (NullableDateMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      } else {
        return new DateMilliSimpleReader(pages, (NullableDateMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      }
    }
    if (outputVector instanceof NullableDateMilliVector) {
      if (dateBehavior == DateBehavior.FIX) {
        return new DateMilliCorruptSimpleReader(pages, (NullableDateMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      } else if (dateBehavior == DateBehavior.DETECT) {
        return new DateMilliPotentialCorruptSimpleReader(pages, (NullableDateMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      } else {
        return new DateMilliSimpleReader(pages, (NullableDateMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      }
    }
    // Int, BigInt, Float4, Float8 and TimeMilli vectors each map to exactly one simple reader,
    // with neither flag involved.
    if (outputVector instanceof NullableIntVector) {
      return new IntSimpleReader(pages, (NullableIntVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableBigIntVector) {
      return new BigIntSimpleReader(pages, (NullableBigIntVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableFloat4Vector) {
      return new Float4SimpleReader(pages, (NullableFloat4Vector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableFloat8Vector) {
      return new Float8SimpleReader(pages, (NullableFloat8Vector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableTimeMilliVector) {
      return new TimeMilliSimpleReader(pages, (NullableTimeMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableDateMilliVector) {
      return new DateMilliSimpleReader(pages, (NullableDateMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    // Example: an INT96 column read into a NullableTimeStampMilliVector gets
    // TimeStampMilli96SimpleReader. The same vector with the flag false gets
    // TimeStampMilliSimpleReader.
    if (outputVector instanceof NullableTimeStampMilliVector) {
      if (isInt96Timestamp) {
        return new TimeStampMilli96SimpleReader(pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      } else {
        return new TimeStampMilliSimpleReader(pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
      }
    }
    if (outputVector instanceof NullableTimeStampMilliVector) {
      return new TimeStampMilliSimpleReader(pages, (NullableTimeStampMilliVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    // VarChar and VarBinary vectors each get their own simple reader.
    if (outputVector instanceof NullableVarCharVector) {
      return new VarCharSimpleReader(pages, (NullableVarCharVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }
    if (outputVector instanceof NullableVarBinaryVector) {
      return new VarBinarySimpleReader(pages, (NullableVarBinaryVector) outputVector, maxEvalCount, colMetrics, getTracer());
    }

    // The message names only the vector, since this path has no filter. A null vector also ends
    // here.
    throw new UnsupportedOperationException(String.format("Unable to find simple reader for vector %s", outputVector));
  }

  /**
   * Handles unions the same way as the public getDeltaFilteringReader, only without deltas. The
   * factory holds no per-column state and makes a new tracer for each reader, so either entry
   * point may be called any number of times and in any order.
   */
  public ColumnReader getSimpleReader(PageIterator pages, OutputColumn outputColumn, Metrics.ColMetrics colMetrics, boolean isInt96Timestamp) {
    ValueVector outputVector = outputColumn.getVector();
    if (!(outputVector instanceof UnionVector)) {
      // A plain vector goes straight to the private chain, and its reader is returned without a
      // wrapper.
      return getSimpleReader(pages, outputVector, colMetrics, isInt96Timestamp);
    }
    // If getVector has no case for the column's Arrow type, the exception comes from there, with
    // the column descriptor in its message, rather than from the simple-reader chain.
    outputVector = getVector((UnionVector) outputVector, outputColumn.getPath());
    ColumnReader primitiveColReader = getSimpleReader(pages, outputVector, colMetrics, isInt96Timestamp);
    // The primitive reader is built on the child. The wrapper also receives the union vector, read
    // again from outputColumn because the local was reassigned to the child.
    return new UnionColumnReaderWrapper(primitiveColReader, (UnionVector) outputColumn.getVector(), outputVector);
  }

  /**
   * Converts the column descriptor's Arrow type to a minor type and returns the union's child
   * vector of that type through the matching UnionVector getter. It covers ten minor types, one
   * for each vector class tested in the delta and simple chains, so every child it returns has a
   * reader there.
   */
  private ValueVector getVector(UnionVector unionVector, FullColumnDescriptor columnDescriptor) {
    // columnDescriptor.getType().getType() supplies the ArrowType, and
    // Types.getMinorTypeForArrowType turns it into a MinorType. The switch has no default, so any
    // other value drops through to the throw below.
    switch (Types.getMinorTypeForArrowType(columnDescriptor.getType().getType())) {
      case INT:
        return unionVector.getIntVector();
      case FLOAT4:
        return unionVector.getFloat4Vector();
      case TIMEMILLI:
        return unionVector.getTimeMilliVector();
      case BIGINT:
        return unionVector.getBigIntVector();
      case FLOAT8:
        return unionVector.getFloat8Vector();
      case DATEMILLI:
        return unionVector.getDateMilliVector();
      // The TIMESTAMPMILLI child is returned the same way for INT96 and non-INT96 columns. The 96
      // choice is made afterwards in the reader chains from isInt96Timestamp.
      case TIMESTAMPMILLI:
        return unionVector.getTimeStampMilliVector();
      case VARBINARY:
        return unionVector.getVarBinaryVector();
      case VARCHAR:
        return unionVector.getVarCharVector();
      // The BIT child, which the chains pair with the Bit delta or simple reader.
      case BIT:
        return unionVector.getBitVector();
    }
    // Reached for any minor type without a case above. The message formats the column descriptor,
    // not the vector, so it identifies the column whose type could not be placed in the union.
    throw new UnsupportedOperationException(String.format("Reading column type %s data into a Union Vector is not supported currently", columnDescriptor));
  }
}
