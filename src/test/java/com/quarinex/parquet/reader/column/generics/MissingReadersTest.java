/*
 * Writes 3000 rows over five optional columns. For each of four generated filters, the test
 * converts the filter under a DateBehavior, checks which filter class comes out, and reads the
 * single row group through FilteringReader, projecting d and pd. The expected rows come from
 * applying the same filter object to the values written returns. Each read row's index is rebuilt
 * from the deltas vector, so both row positions and projected values must line up.
 */
package com.quarinex.parquet.reader.column.generics;

import static org.junit.Assert.assertEquals;

import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.FilteringReader;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.OutputColumn;
import com.quarinex.parquet.reader.Reader;
import com.quarinex.parquet.reader.TestFiles;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.filter.BitBetweenCCFilter;
import com.quarinex.parquet.reader.filter.DateMilliEqPotentialCorruptFilter;
import com.quarinex.parquet.reader.filter.DateMilliGteCorruptFilter;
import com.quarinex.parquet.reader.filter.Filters;
import com.quarinex.parquet.reader.filter.TimeStampMilliLteFilter;
import com.quarinex.parquet.reader.metadata.ColumnMetadata;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;
import com.quarinex.parquet.reader.metadata.RowGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads through the readers of DateMilliEqPotentialCorrupt (DETECT), DateMilliGteCorrupt
 * (FIX), TimeStampMilliLte and BitBetweenCC filters, with Float8 and DateMilli columns projected
 * through their delta readers, on plain and on dictionary pages.
 */
public class MissingReadersTest {

  /**
   * Every column is optional, so nulls and definition levels reach every reader.
   */
  private static final MessageType SCHEMA = MessageTypeParser.parseMessageType(
      "message m { optional int32 dt (DATE); optional int64 ts (TIMESTAMP_MILLIS); optional boolean b;"
      + " optional double d; optional int32 pd (DATE); }");
  private static final int ROWS = 3000;
  /**
   * SPLIT separates the bit-packed first half from the run-length second half.
   */
  private static final int SPLIT = 1500;
  /**
   * A batch of 50 forces many eval calls over 3000 rows.
   */
  private static final int BATCH = 50;
  private static final long DAY = 86_400_000L;
  // Writers with the date bug stored the day number shifted by twice the Julian day of the epoch.
  private static final int SHIFT = 2 * 2_440_588;
  /**
   * Base timestamp; ts adds whole seconds to it.
   */
  private static final long TS0 = 1_500_000_000_000L;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void filteredReadsReturnTheMatchingRowsWithProjectionsLinedUp() throws Exception {
    SimpleGroupFactory factory = new SimpleGroupFactory(SCHEMA);
    List<Group> rows = new ArrayList<>();
    for (int r = 0; r < ROWS; r++) {
      // Rows before SPLIT change value on every row and have scattered nulls, so their levels and
      // dictionary ids are bit-packed. The next 100 rows are all null, and the rows after them
      // have no nulls and keep each value for 50 rows, so their levels and ids are run-length
      // encoded.
      int k = r < SPLIT ? r : r / 50;
      Group g = factory.newGroup();
      if (present(r, 7)) {
        // Every third date is stored shifted, as a corrupt date.
        g.append("dt", 17000 + k % 40 + (k % 3 == 0 ? SHIFT : 0));
      }
      // Before SPLIT, ts is null on every eleventh row.
      if (present(r, 11)) {
        g.append("ts", TS0 + k % 50 * 1000L);
      }
      if (present(r, 5)) {
        // b is true exactly when k % 3 == 1.
        g.append("b", k % 3 == 1);
      }
      if (present(r, 4)) {
        g.append("d", k % 30 * 0.5);
      }
      if (present(r, 6)) {
        // pd is shifted on even k, so both forms of date appear in the projection too.
        g.append("pd", 16000 + k % 20 + (k % 2 == 0 ? SHIFT : 0));
      }
      rows.add(g);
    }
    for (boolean dictionary : new boolean[] {false, true}) {
      // 1 KiB pages and a 64 MiB row group give many pages in one group, which check asserts.
      Path path = TestFiles.write(folder.getRoot(), SCHEMA, rows, CompressionCodecName.UNCOMPRESSED, dictionary,
          1024, 64 * 1024 * 1024);
      // Under DETECT, shifted days are corrected as well, so every row with k % 40 == 5 matches
      // 17005 days.
      check(path, rows, dictionary, "dt", Filters.generateFilter(17005 * DAY, "eq", NullableDateMilliVector.class),
          DateBehavior.DETECT, DateMilliEqPotentialCorruptFilter.class);
      // Under FIX every day has SHIFT taken off. Only rows with k % 3 == 0 come out near 17000,
      // and of those, rows with k % 40 >= 20 pass.
      check(path, rows, dictionary, "dt", Filters.generateFilter(17020 * DAY, "gte", NullableDateMilliVector.class),
          DateBehavior.FIX, DateMilliGteCorruptFilter.class);
      // Matches rows whose k % 50 is at most 10.
      check(path, rows, dictionary, "ts", Filters.generateFilter(TS0 + 10_000L, "lte", NullableTimeStampMilliVector.class),
          DateBehavior.DETECT, TimeStampMilliLteFilter.class);
      // Between 1 and 1 keeps only rows where b is true.
      check(path, rows, dictionary, "b", Filters.generateBetween(1, 1, false, false, NullableBitVector.class),
          DateBehavior.DETECT, BitBetweenCCFilter.class);
    }
  }

  private static boolean present(int r, int sparseNullEvery) {
    // For example, present(1550, 7) is false because rows 1500 to 1599 are all null, and
    // present(14, 7) is false because 14 is a multiple of 7.
    return r < SPLIT ? r % sparseNullEvery != 0 : r >= SPLIT + 100;
  }

  private void check(Path path, List<Group> rows, boolean dictionary, String filterName, ParquetFilter generated,
      DateBehavior dateBehavior, Class<?> filterClass) throws Exception {
    // check passes only if conversion under this DateBehavior yields exactly filterClass.
    ParquetFilter filter = ColumnReaderFactory.convertIfNecessary(generated, dateBehavior, false);
    String what = filterClass.getSimpleName() + (dictionary ? " dictionary" : " plain");
    assertEquals(what, filterClass, filter.getClass());
    List<Integer> expectedRows = new ArrayList<>();
    for (int r = 0; r < ROWS; r++) {
      Object value = written(rows.get(r), filterName, dateBehavior);
      // Null values never count as matches, and matches sees the value already corrected for the
      // date behaviour.
      if (value != null && filter.matches(value)) {
        expectedRows.add(r);
      }
    }
    List<Integer> readRows = new ArrayList<>();
    RowGroups rowGroups = TestFiles.rowGroups(path);
    // Only one row group exists, so only group 0 is read.
    assertEquals(1, rowGroups.getGroupCount());
    RowGroupMetadata group = rowGroups.getRowGroupLevelMetadata(0);
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      Map<String, OutputColumn> outputs = new HashMap<>();
      for (FullColumnDescriptor column : group.getColumns()) {
        ColumnMetadata chunk = group.getColumnChunk(column);
        String name = column.getPath()[0];
        // Booleans are never dictionary encoded by the writer.
        assertEquals(what + " " + name, dictionary && !name.equals("b"), chunk.isDictionaryEncoded());
        outputs.put(name, new OutputColumn(column, TestFiles.newVector(column, allocator, BATCH)));
      }
      // pd is a date column, so the projection path also applies the date behaviour.
      List<String> projectionNames = Arrays.asList("d", "pd");
      List<OutputColumn> projections = new ArrayList<>();
      for (String name : projectionNames) {
        projections.add(outputs.get(name));
      }
      Metrics metrics = new Metrics();
      // The filter column's vector is passed apart from the projections; getDeltas later exposes
      // the deltas vector.
      FilteringReader readers = new FilteringReader(TestFiles.pageReader(allocator, path, metrics, true),
          new ColumnReaderFactory(BATCH, dateBehavior, false), filter, outputs.get(filterName), projections, metrics,
          new SimpleIntVector("deltas", allocator));
      try (Reader reader = readers.newRowGroupReader(group)) {
        // Starting at -1 makes the first delta count the rows skipped before the first match.
        int row = -1;
        for (int n = reader.eval(); n > 0; n = reader.eval()) {
          for (int i = 0; i < n; i++) {
            // For example, a first delta of 4 puts the first match at row 4. The next delta of 0
            // then means row 5.
            row += 1 + readers.getDeltas().get(i);
            readRows.add(row);
            Group written = rows.get(row);
            assertEquals(what + " row " + row, written(written, filterName, dateBehavior),
                read(outputs.get(filterName).getVector(), i));
            for (String name : projectionNames) {
              assertEquals(what + " row " + row + " " + name, written(written, name, dateBehavior),
                  read(outputs.get(name).getVector(), i));
            }
          }
        }
      } finally {
        // readers is not in the try-with-resources, so it is closed here, before the vectors.
        readers.close();
        for (OutputColumn output : outputs.values()) {
          output.getVector().close();
        }
      }
    }
    // Same rows in the same order, so no match is lost, duplicated or out of place.
    assertEquals(what, expectedRows, readRows);
  }

  /**
   * The written value as the reader must give it: epoch milliseconds for dates, where FIX takes
   * every stored day as shifted and DETECT only those past the year 5000, and 0 or 1 for booleans.
   */
  private static Object written(Group row, String name, DateBehavior dateBehavior) {
    // A repetition count of 0 means the optional field was left null.
    if (row.getFieldRepetitionCount(name) == 0) {
      return null;
    }
    switch (name) {
      case "dt":
      case "pd":
        int day = row.getInteger(name, 0);
        // With DETECT, 17003 + SHIFT becomes day 17003 while plain 17003 stays as it is. With FIX,
        // both lose SHIFT.
        if (dateBehavior == DateBehavior.FIX || (dateBehavior == DateBehavior.DETECT && day >= SHIFT)) {
          day -= SHIFT;
        }
        // int day times long DAY gives the result in long epoch milliseconds.
        return day * DAY;
      case "ts":
        return row.getLong(name, 0);
      case "b":
        // Returned as an int, matching what the bit vector's get returns.
        return row.getBoolean(name, 0) ? 1 : 0;
      default:
        // Only d is left, read back as a double.
        return row.getDouble(name, 0);
    }
  }

  private static Object read(ValueVector vector, int index) {
    if (vector.getAccessor().isNull(index)) {
      return null;
    } else if (vector instanceof NullableDateMilliVector) {
      return ((NullableDateMilliVector) vector).getAccessor().get(index);
    } else if (vector instanceof NullableTimeStampMilliVector) {
      return ((NullableTimeStampMilliVector) vector).getAccessor().get(index);
    } else if (vector instanceof NullableBitVector) {
      return ((NullableBitVector) vector).getAccessor().get(index);
    } else {
      // Any other vector here is d's Float8.
      return ((NullableFloat8Vector) vector).getAccessor().get(index);
    }
  }
}
