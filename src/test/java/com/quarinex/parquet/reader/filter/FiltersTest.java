/*
 * Builds one table of cases and runs every test over it. Each of ten vector kinds gives ascending
 * points, plus a lambda that turns a range of point indices into page statistics. cases() pairs
 * each kind with every single-bound operator and every ordered pair of bounds, and asks Filters
 * for each filter. It computes the expected result per point from the indices alone, and addForms
 * adds the date and timestamp variants. The tests then use this same table to check matching per
 * value and per statistics with a count of distinct classes, a JSON round trip, moving binary
 * bounds into an Arrow allocator, and the exceptions for combinations Filters cannot build.
 */
package com.quarinex.parquet.reader.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarinex.common.expression.CompleteType;
import com.quarinex.exec.store.parquet.ParquetFilterIface;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.column.generics.ValueWriters;
import com.quarinex.parquet.reader.metadata.Stats;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.NullableDecimalVector;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.parquet.column.statistics.BooleanStatistics;
import org.apache.parquet.column.statistics.DoubleStatistics;
import org.apache.parquet.column.statistics.FloatStatistics;
import org.apache.parquet.column.statistics.IntStatistics;
import org.apache.parquet.column.statistics.LongStatistics;
import org.apache.parquet.io.api.Binary;
import org.junit.Test;

/**
 * Filters on their own: every kind that Filters makes (and its Corrupt, PotentialCorrupt and 96
 * forms) against ascending points of its type, per value and through page statistics; the JSON
 * form a caller's mapper reads back; binary bounds moved into an allocator; and the fallback.
 */
public class FiltersTest {

  /**
   * Operator names passed to generateFilter; with the first letter raised they also form the
   * expected class name, so "lte" on Int must give IntLteFilter.
   */
  private static final String[] SINGLE = {"eq", "lt", "lte", "gt", "gte"};
  /**
   * The first letter is the start bound and the second the end; O means open (the bound itself is
   * not kept) and C closed, as the keeps computation in cases() shows, and "Between" plus these
   * letters is part of the class name.
   */
  private static final String[] BETWEEN = {"OO", "OC", "CO", "CC"};
  /**
   * A mapper with no subtypes registered, used only to print a filter in failure messages.
   */
  private static final ObjectMapper PLAIN = new ObjectMapper();

  /** Statistics of a page whose values run from the lo-th to the hi-th point. */
  private interface RangeStats {
    /**
     * lo and hi are indices into the kind's points with lo <= hi; the tests ask for single-point
     * pages (i, i) and for the page spanning all points (0, last).
     */
    Stats of(int lo, int hi);
  }

  /** One vector type: its ascending points and how its pages' statistics hold them. */
  private static final class Kind {
    /**
     * The start of every expected class name, and what addForms checks to add the DateMilli and
     * TimeStampMilli variants.
     */
    final String prefix;
    /**
     * The vector class handed to Filters, which picks the filter's value type from it.
     */
    final Class<?> vector;
    /**
     * Must be strictly ascending in the filter's order, since expected results come from comparing
     * indices, not values.
     */
    final Object[] points;
    /**
     * Builds statistics from the same points by index, so stats.of(i, i) describes a page holding
     * only points[i].
     */
    final RangeStats stats;

    Kind(String prefix, Class<?> vector, Object[] points, RangeStats stats) {
      this.prefix = prefix;
      this.vector = vector;
      this.points = points;
      this.stats = stats;
    }
  }

  /** One filter, the class it must be, and which points it keeps. */
  private static final class Case {
    final ParquetFilter filter;
    /**
     * The expected simple class name, such as IntEqFilter or DateMilliBetweenOCCorruptFilter.
     */
    final String className;
    final Object[] points;
    /**
     * keeps[i] is the expected matches result for points[i]; it has the same length as points.
     */
    final boolean[] keeps;
    /** False when the filter never rules a page out by its statistics. */
    final boolean usesStats;
    /** Statistics forms on which mayMatch must agree with matches. */
    final RangeStats[] stats;

    Case(ParquetFilter filter, String className, Object[] points, boolean[] keeps, boolean usesStats,
        RangeStats... stats) {
      this.filter = filter;
      this.className = className;
      this.points = points;
      this.keeps = keeps;
      this.usesStats = usesStats;
      this.stats = stats;
    }
  }

  /**
   * Each array is ascending and reaches the ends of its type or crosses zero, so bounds at the
   * extremes and around zero are covered.
   */
  private static final int[] INTS = {Integer.MIN_VALUE, -1, 0, 7, Integer.MAX_VALUE};
  private static final long[] LONGS = {Long.MIN_VALUE, -1L, 0L, 1L << 40, Long.MAX_VALUE};
  private static final float[] FLOATS = {-1.5f, 0f, 0.25f, 2f, 1e9f};
  private static final double[] DOUBLES = {-1e300, -0.5, 0.0, 0.5, 1e300};
  /**
   * Day numbers; dateMillis turns them into millisecond points, while dateStats keeps them as day
   * numbers in statistics.
   */
  private static final int[] DAYS = {-1, 0, 1, 17000, 20000};
  /**
   * 86399999 is the last millisecond of a day (24 × 3600000 − 1), and 3600000 is one hour.
   */
  private static final int[] TIMES = {0, 1, 1000, 3600000, 86399999};
  /**
   * -86400000 is one day of milliseconds below zero.
   */
  private static final long[] STAMPS = {-86400000L, 0L, 1L, 1500000000000L, 4102444800000L};

  /**
   * Bit has only two points, 0 and 1 as Integers, and its statistics map index 1 to true, so of(0,
   * 1) is a page holding false and true. Float4 and Float8 points are boxed to Float and Double by
   * listing the elements. DateMilli points are Long milliseconds, while its statistics hold int
   * day numbers.
   */
  private static Kind[] kinds() {
    return new Kind[] {
        new Kind("Bit", NullableBitVector.class, new Object[] {0, 1},
            (lo, hi) -> new Stats(CompleteType.BIT, booleans(lo == 1, hi == 1))),
        new Kind("Int", NullableIntVector.class, boxed(INTS), (lo, hi) -> new Stats(INTS[lo], INTS[hi])),
        new Kind("BigInt", NullableBigIntVector.class, boxed(LONGS), (lo, hi) -> new Stats(LONGS[lo], LONGS[hi])),
        new Kind("Float4", NullableFloat4Vector.class, new Object[] {FLOATS[0], FLOATS[1], FLOATS[2], FLOATS[3], FLOATS[4]},
            (lo, hi) -> new Stats(CompleteType.FLOAT, floats(FLOATS[lo], FLOATS[hi]))),
        new Kind("Float8", NullableFloat8Vector.class, new Object[] {DOUBLES[0], DOUBLES[1], DOUBLES[2], DOUBLES[3], DOUBLES[4]},
            (lo, hi) -> new Stats(CompleteType.DOUBLE, doubles(DOUBLES[lo], DOUBLES[hi]))),
        new Kind("DateMilli", NullableDateMilliVector.class, dateMillis(), (lo, hi) -> dateStats(DAYS[lo], DAYS[hi], 0)),
        new Kind("TimeMilli", NullableTimeMilliVector.class, boxed(TIMES),
            (lo, hi) -> new Stats(CompleteType.TIME, ints(TIMES[lo], TIMES[hi]))),
        new Kind("TimeStampMilli", NullableTimeStampMilliVector.class, boxed(STAMPS),
            (lo, hi) -> new Stats(CompleteType.TIMESTAMP, longs(STAMPS[lo], STAMPS[hi]))),
        // Unsigned byte order: a proper prefix first, and "\u00e9" (0xC3 0xA9) after "b".
        binaryKind("VarChar", NullableVarCharVector.class,
            utf8(""), utf8("a"), utf8("ab"), utf8("b"), utf8("\u00e9")),
        binaryKind("VarBinary", NullableVarBinaryVector.class,
            new byte[0], new byte[] {0}, new byte[] {1, 0x7f}, new byte[] {0x7f}, new byte[] {(byte) 0x80}),
    };
  }

  /**
   * Every filter kind with each single bound and each pair of bounds over the kind's points, with
   * the Corrupt and PotentialCorrupt forms of date filters and the 96 form of timestamp filters.
   */
  private static List<Case> cases() {
    // With n points a kind yields 5 × n single-bound filters and 4 × n(n − 1)/2 bounded ones: 25 +
    // 40 = 65 for five points and 10 + 4 = 14 for Bit, before addForms adds variants.
    List<Case> cases = new ArrayList<>();
    for (Kind kind : kinds()) {
      int n = kind.points.length;
      for (String op : SINGLE) {
        for (int b = 0; b < n; b++) {
          boolean[] keeps = new boolean[n];
          for (int i = 0; i < n; i++) {
            // For op "gt" and b = 1 over five points this gives {false, false, true, true, true};
            // any op not matched earlier is treated as "gte".
            keeps[i] = op.equals("eq") ? i == b : op.equals("lt") ? i < b : op.equals("lte") ? i <= b
                : op.equals("gt") ? i > b : i >= b;
          }
          // The bound is the very point object the filter is later tested on, so behaviour exactly
          // at the bound is checked for every op.
          ParquetFilter filter = Filters.generateFilter(kind.points[b], op, kind.vector);
          addForms(cases, kind, filter, Character.toUpperCase(op.charAt(0)) + op.substring(1), keeps);
        }
      }
      for (String ends : BETWEEN) {
        for (int lo = 0; lo < n; lo++) {
          // hi starts at lo + 1, so the two bounds always differ and equal bounds are never
          // tested.
          for (int hi = lo + 1; hi < n; hi++) {
            boolean[] keeps = new boolean[n];
            for (int i = 0; i < n; i++) {
              // For "OC" with lo = 1 and hi = 3 only points 2 and 3 are kept; "CC" would add point
              // 1.
              keeps[i] = (ends.charAt(0) == 'O' ? lo < i : lo <= i) && (ends.charAt(1) == 'O' ? i < hi : i <= hi);
            }
            ParquetFilter filter = Filters.generateBetween(kind.points[lo], kind.points[hi],
                ends.charAt(0) == 'O', ends.charAt(1) == 'O', kind.vector);
            addForms(cases, kind, filter, "Between" + ends, keeps);
          }
        }
      }
    }
    return cases;
  }

  /**
   * Every filter is added once as built and checked against the kind's plain statistics. Date and
   * timestamp filters are added again in converted forms with the same expected results, so
   * conversion must not change which values match.
   */
  private static void addForms(List<Case> cases, Kind kind, ParquetFilter filter, String op, boolean[] keeps) {
    cases.add(new Case(filter, kind.prefix + op + "Filter", kind.points, keeps, true, kind.stats));
    if (kind.prefix.equals("DateMilli")) {
      // A FIX reader's statistics hold shifted day numbers; DETECT unshifts only those above the
      // threshold, so it must agree with plain and shifted ones alike.
      RangeStats shifted = (lo, hi) -> dateStats(DAYS[lo], DAYS[hi], ValueWriters.CORRECT_CORRUPT_DATE_SHIFT);
      // Values are still given in plain milliseconds, so the Corrupt form must match them exactly
      // as the plain filter does while reading only shifted statistics.
      cases.add(new Case(filter.toCorrupt(), "DateMilli" + op + "CorruptFilter", kind.points, keeps, true, shifted));
      cases.add(new Case(filter.toPotentialCorrupt(), "DateMilli" + op + "PotentialCorruptFilter", kind.points, keeps,
          true, kind.stats, shifted));
    }
    if (kind.prefix.equals("TimeStampMilli")) {
      // INT96 statistics do not order timestamps, so the 96 filters never rule a page out.
      cases.add(new Case(filter.to96(), "TimeStampMilli" + op + "96Filter", kind.points, keeps, false, kind.stats));
    }
  }

  @Test
  public void everyFilterKindMatchesValuesAndStatistics() {
    Set<Class<?>> classes = new LinkedHashSet<>();
    for (Case c : cases()) {
      // Fails when Filters picked a class other than the one named by kind, op and form together.
      assertEquals(c.className, c.filter.getClass().getSimpleName());
      classes.add(c.filter.getClass());
      int last = c.points.length - 1;
      for (int i = 0; i <= last; i++) {
        String what = c.className + " " + json(c.filter) + " on point " + i;
        assertEquals(what, c.keeps[i], c.filter.matches(c.points[i]));
        for (RangeStats stats : c.stats) {
          // A page holding only this point may match exactly when the point matches.
          assertEquals(what + " (statistics)", !c.usesStats || c.keeps[i], c.filter.mayMatch(stats.of(i, i)));
        }
      }
      // Skips filters that keep no point, such as lt at the first point, gt at the last, or OO
      // between neighbouring points.
      if (Arrays.toString(c.keeps).contains("true")) {
        for (RangeStats stats : c.stats) {
          // A page spanning all points is never ruled out while one of them matches.
          assertTrue(c.className, c.filter.mayMatch(stats.of(0, last)));
        }
      }
    }
    // Ten kinds each give nine classes (five single ops and four between forms), which makes 90.
    // Adding 18 Corrupt and PotentialCorrupt date classes and 9 timestamp 96 classes gives 117, so
    // the count drops if Filters returns one class for two different cases.
    assertEquals(117, classes.size());
  }

  @Test
  public void jsonOfEveryFilterKindReadsBackAsAnEqualFilter() throws Exception {
    List<Case> cases = cases();
    Set<Class<?>> classes = new LinkedHashSet<>();
    for (Case c : cases) {
      classes.add(c.filter.getClass());
    }
    // Unlike PLAIN, this mapper has every filter class registered as a subtype with Jackson, so
    // reading through ParquetFilterIface can reach each concrete class.
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerSubtypes(classes.toArray(new Class<?>[0]));
    for (Case c : cases) {
      String json = mapper.writeValueAsString(c.filter);
      ParquetFilterIface read = mapper.readValue(json, ParquetFilterIface.class);
      assertEquals(json, c.filter.getClass(), read.getClass());
      // The read filter must be a new object, so sameness is shown by class, identical JSON and
      // identical matches rather than by identity.
      assertNotSame(c.filter, read);
      // Writing the read filter again must give the same JSON, so every serialized field survives
      // the round trip.
      assertEquals(json, mapper.writeValueAsString(read));
      for (int i = 0; i < c.points.length; i++) {
        assertEquals(json + " on point " + i, c.keeps[i], ((ParquetFilter) read).matches(c.points[i]));
      }
    }
  }

  @Test
  public void binaryBoundsMovedIntoAnAllocatorAreReleasedOnClose() {
    // One allocator serves all cases. Each case closes its moved filter and then requires zero
    // allocated memory, so every case starts from zero and the > 0 check below measures only its
    // own move.
    try (RootAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      for (Case c : cases()) {
        // Only the binary kinds hold ComparableBinary points. Their first point is empty, so
        // filters with a bound at point 0 are skipped; bound requires every binary filter class,
        // single or between, to expose both rangeStart and rangeEnd.
        if (!(c.points[0] instanceof ComparableBinary)
            || bound(c.filter, "rangeStart").getBytes().length == 0 || bound(c.filter, "rangeEnd").getBytes().length == 0) {
          continue;  // an empty bound takes no memory
        }
        ParquetFilter moved = c.filter.withAllocator(allocator);
        assertEquals(c.className, c.filter.getClass(), moved.getClass());
        assertTrue(c.className, allocator.getAllocatedMemory() > 0);
        assertTrue(c.className, bound(moved, "rangeStart").buf != null && bound(moved, "rangeEnd").buf != null);
        for (int i = 0; i < c.points.length; i++) {
          assertEquals(c.className + " on point " + i, c.keeps[i], moved.matches(c.points[i]));
          // stats[0] is the kind's plain statistics; the binary kinds have no other form.
          assertEquals(c.className + " on point " + i, c.keeps[i], moved.mayMatch(c.stats[0].of(i, i)));
        }
        moved.close();
        // close must hand back every byte the move took; otherwise this fails, and the next case's
        // > 0 check would no longer prove its own allocation.
        assertEquals(c.className, 0, allocator.getAllocatedMemory());
      }
    }
  }

  @Test
  public void combinationsWithoutFilterFallBack() {
    // Messages are compared exactly, so the wording built in Filters cannot change without
    // changing these strings. Decimal vectors get no filter for eq or between, and neq gets none
    // for Int.
    assertFallback("Unable to create filter for value 5 of type class java.lang.Integer for operation eq.",
        () -> Filters.generateFilter(5, "eq", NullableDecimalVector.class));
    assertFallback("Unable to create filter for value 5 of type class java.lang.Integer for operation neq.",
        () -> Filters.generateFilter(5, "neq", NullableIntVector.class));
    assertFallback("Unable to create filter for values 1, 2 of types class java.lang.Long, class java.lang.Long "
        + "for start true - false.", () -> Filters.generateBetween(1L, 2L, true, false, NullableDecimalVector.class));
  }

  private interface Generate {
    ParquetFilter run();
  }

  private static void assertFallback(String message, Generate generate) {
    try {
      generate.run();
      // fail throws AssertionError, which the catch below does not take, so any filter that is
      // actually generated fails the test.
      fail("expected no filter for: " + message);
    } catch (UnsupportedOperationException e) {
      assertEquals(message, e.getMessage());
    }
  }

  /**
   * Reads a public field by name through reflection, so only public fields, own or inherited, are
   * found; any reflective failure becomes an AssertionError that fails the test.
   */
  private static ComparableBinary bound(ParquetFilter filter, String field) {
    try {
      return (ComparableBinary) filter.getClass().getField(field).get(filter);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static String json(ParquetFilter filter) {
    try {
      // Any failure to serialize falls back to toString, so building a failure label never throws.
      return PLAIN.writeValueAsString(filter);
    } catch (Exception e) {
      return filter.toString();
    }
  }

  /**
   * Points and statistics come from the same byte arrays by index, so the order under test is the
   * order the arrays are listed in.
   */
  private static Kind binaryKind(String prefix, Class<?> vector, byte[]... values) {
    Object[] points = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      points[i] = new ComparableBinary(values[i]);
    }
    return new Kind(prefix, vector, points,
        (lo, hi) -> new Stats(Binary.fromConstantByteArray(values[lo]), Binary.fromConstantByteArray(values[hi])));
  }

  private static Object[] boxed(int[] values) {
    Object[] boxed = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      boxed[i] = values[i];
    }
    return boxed;
  }

  private static Object[] boxed(long[] values) {
    Object[] boxed = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      boxed[i] = values[i];
    }
    return boxed;
  }

  /**
   * Turns day numbers into Long milliseconds: day 1 becomes 86400000 and day -1 becomes -86400000.
   */
  private static Object[] dateMillis() {
    Object[] millis = new Object[DAYS.length];
    for (int i = 0; i < DAYS.length; i++) {
      millis[i] = TimeUnit.DAYS.toMillis(DAYS[i]);
    }
    return millis;
  }

  private static byte[] utf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Dates are stored as day numbers, plus the corruption shift when a writer shifted them. */
  private static Stats dateStats(int lo, int hi, long shift) {
    // The shift is added as a long and narrowed back to int; with shift 0, day 17000 is stored as
    // 17000.
    return new Stats(CompleteType.DATE, ints((int) (lo + shift), (int) (hi + shift)));
  }

  /**
   * These helpers set only min and max on a fresh statistics object; the null count and other
   * fields keep the fresh object's values.
   */
  private static IntStatistics ints(int min, int max) {
    IntStatistics stats = new IntStatistics();
    stats.setMinMax(min, max);
    return stats;
  }

  private static LongStatistics longs(long min, long max) {
    LongStatistics stats = new LongStatistics();
    stats.setMinMax(min, max);
    return stats;
  }

  private static BooleanStatistics booleans(boolean min, boolean max) {
    BooleanStatistics stats = new BooleanStatistics();
    stats.setMinMax(min, max);
    return stats;
  }

  private static FloatStatistics floats(float min, float max) {
    FloatStatistics stats = new FloatStatistics();
    stats.setMinMax(min, max);
    return stats;
  }

  private static DoubleStatistics doubles(double min, double max) {
    DoubleStatistics stats = new DoubleStatistics();
    stats.setMinMax(min, max);
    return stats;
  }
}
