/*
 * Wraps Parquet column statistics and answers whether a query range could match any value they
 * describe. The public intersects method first treats missing statistics as a possible match.
 * Otherwise it picks a range builder by the minor type passed in, not by the stored field. That
 * builder casts the statistics to the matching Parquet class and turns min and max into a closed
 * Guava range, which is then tested for overlap with the query range. Three constructors build
 * int, long or binary statistics from bounds; the fourth takes existing statistics as given.
 */
package com.quarinex.parquet.reader.metadata;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.NanoTimeUtils;
import com.quarinex.parquet.reader.column.generics.ValueReaders;
import com.google.common.collect.Range;

import java.util.concurrent.TimeUnit;

import org.apache.parquet.column.statistics.BinaryStatistics;
import org.apache.parquet.column.statistics.BooleanStatistics;
import org.apache.parquet.column.statistics.DoubleStatistics;
import org.apache.parquet.column.statistics.FloatStatistics;
import org.apache.parquet.column.statistics.IntStatistics;
import org.apache.parquet.column.statistics.LongStatistics;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.io.api.Binary;

public class Stats {
  private final CompleteType type;
  private final Statistics<?> statistics;

  public Stats(int min, int max) {
    type = CompleteType.INT;
    statistics = new IntStatistics();
    ((IntStatistics) statistics).setMinMax(min, max);
  }
  public Stats(long min, long max) {
    type = CompleteType.BIGINT;
    statistics = new LongStatistics();
    ((LongStatistics) statistics).setMinMax(min, max);

  }
  public Stats(Binary min, Binary max) {
    type = CompleteType.VARBINARY;
    statistics = new BinaryStatistics();
    ((BinaryStatistics) statistics).setMinMax(min, max);
  }
  public Stats(CompleteType type, Statistics<?> statistics) {
    this.type = type;
    this.statistics = statistics;
  }

  /**
   * Class.cast throws ClassCastException when the held statistics are not of the requested class.
   */
  public <T extends Statistics<?>> T unwrap(Class<T> clazz) {
    return clazz.cast(statistics);
  }

  private Range<ComparableBinary> getBinaryRange() {
    final BinaryStatistics stats = (BinaryStatistics) statistics;
    // The raw bytes are wrapped in ComparableBinary because a Guava Range needs Comparable bounds,
    // and query ranges for VARBINARY and VARCHAR use that same type.
    return Range.closed(new ComparableBinary(stats.getMin().getBytes()), new ComparableBinary(stats.getMax().getBytes()));
  }
  private Range<Integer> getBooleanRange() {
    final BooleanStatistics stats = (BooleanStatistics) statistics;
    // Bit filters hold their bounds as ints, 0 for false and 1 for true.
    return Range.closed(stats.getMin() ? 1 : 0, stats.getMax() ? 1 : 0);
  }
  private Range<Double> getDoubleRange() {
    final DoubleStatistics stats = (DoubleStatistics) statistics;
    return Range.closed(stats.getMin(), stats.getMax());
  }
  private Range<Float> getFloatRange() {
    final FloatStatistics stats = (FloatStatistics) statistics;
    return Range.closed(stats.getMin(), stats.getMax());
  }
  private Range<Integer> getIntRange() {
    final IntStatistics stats = (IntStatistics) statistics;
    return Range.closed(stats.getMin(), stats.getMax());
  }
  private Range<Long> getDateRange() {
    final IntStatistics stats = (IntStatistics) statistics;
    // Stored values are days since the epoch; each bound is scaled to milliseconds, so a min of 1
    // becomes 86400000.
    return Range.closed(TimeUnit.DAYS.toMillis(stats.getMin()), TimeUnit.DAYS.toMillis(stats.getMax()));
  }
  private Range<Long> getCorruptDateRange() {
    final IntStatistics stats = (IntStatistics) statistics;
    return Range.closed(ValueReaders.convertToDateMilliCorrupt(stats.getMin()), ValueReaders.convertToDateMilliCorrupt(stats.getMax()));
  }
  private Range<Long> getPotentialCorruptDateRange() {
    final IntStatistics stats = (IntStatistics) statistics;
    return Range.closed(ValueReaders.convertToDateMilliPotentialCorrupt(stats.getMin()), ValueReaders.convertToDateMilliPotentialCorrupt(stats.getMax()));
  }
  private Range<Long> getLongRange() {
    final LongStatistics stats = (LongStatistics) statistics;
    return Range.closed(stats.getMin(), stats.getMax());
  }
  private Range<Long> getInt96Range() {
    final BinaryStatistics stats = (BinaryStatistics) statistics;
    // INT96 timestamps occupy exactly 12 bytes; this check runs only when assertions are enabled.
    assert stats.getMin().length() == 12 && stats.getMax().length() == 12 : "BinaryStatistics should have 12 bytes length";
    return Range.closed(
      NanoTimeUtils.getDateTimeValueFromBinary(stats.getMin().getBytes()),
      NanoTimeUtils.getDateTimeValueFromBinary(stats.getMax().getBytes()));
  }

  public boolean noStatsAvailable() {
    // Statistics with no non-null value that are also empty carry no bounds, and a missing min or
    // max is treated the same way.
    if (!statistics.hasNonNullValue() && statistics.isEmpty()) {
      return true;
    } else  {
      return statistics.genericGetMax() == null || statistics.genericGetMin() == null;
    }
  }

  /**
   * This intersects is for min/max structure
   */
  @SuppressWarnings("unchecked")
  public boolean intersects(Range<?> range, CompleteType type, DateBehavior dateBehavior) {
    // Without bounds nothing can be ruled out, so the column chunk must be kept.
    if (noStatsAvailable()) {
      return true;
    }
    switch (type.toMinorType()) {
      case BIT:
        return Stats.intersects((Range<Integer>) range, getBooleanRange());
      case FLOAT4:
        return Stats.intersects((Range<Float>) range, getFloatRange());
      case FLOAT8:
        return Stats.intersects((Range<Double>) range, getDoubleRange());
      case DATE:
        // The date behavior picks how the stored int day bounds become milliseconds; any other
        // value falls through to reading the statistics as longs.
        switch(dateBehavior) {
          case FIX:
            return Stats.intersects((Range<Long>) range, getCorruptDateRange());
          case DETECT:
            return Stats.intersects((Range<Long>) range, getPotentialCorruptDateRange());
          case NORMAL:
            return Stats.intersects((Range<Long>) range, getDateRange());
          default:
            return Stats.intersects((Range<Long>) range, getLongRange());
        }
      case TIME:
      case INT:
      case INTERVALDAY:
        // These types share IntStatistics bounds, so the query range must hold Integer values.
        return Stats.intersects((Range<Integer>) range, getIntRange());
      case VARBINARY:
      case VARCHAR:
        return Stats.intersects((Range<ComparableBinary>) range, getBinaryRange());
      case TIMESTAMP:
        // INT96 timestamps are stored as binary statistics, while other timestamps use long
        // statistics.
        if (statistics instanceof BinaryStatistics) {
          // INT96
          return Stats.intersects((Range<Long>) range, getInt96Range());
        }
        return Stats.intersects((Range<Long>) range, getLongRange());
      // BIGINT breaks out of the switch to the shared long comparison below.
      case BIGINT: {
        break;
      }
      default:
        // unsupported types can't be filtered out
        return true;
    }

    // BIGINT
    return Stats.intersects((Range<Long>) range, getLongRange());

  }

  private static <T extends Comparable<?>> boolean intersects(Range<T> rangeA, Range<T> rangeB) {
    // Range.intersection throws on ranges that are not connected, so connection is checked first.
    // Connected ranges can still share no value: a query of [1,5) against statistics of [5,9]
    // touches at 5, but the intersection [5,5) is empty, so the result is false.
    final boolean connected = rangeA.isConnected(rangeB);
    return connected && !rangeA.intersection(rangeB).isEmpty();
  }

}
