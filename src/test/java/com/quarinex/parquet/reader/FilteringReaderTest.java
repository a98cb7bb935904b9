package com.quarinex.parquet.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.column.generics.ValueReaders;
import com.quarinex.parquet.reader.column.generics.ValueWriters;
import com.quarinex.parquet.reader.filter.Filters;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;
import com.quarinex.parquet.reader.metadata.RowGroups;

import io.netty.buffer.ArrowBuf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.format.PageType;
import org.apache.parquet.hadoop.PageHeaderWithOffset;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaDataWithPageHeaders;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A FilteringReader fills the filter column with exactly the rows its filter's
 * matches(value) keeps, in order, and every projection column with the same rows, lined up through
 * the deltas; pages ruled out by their statistics are skipped; dates follow the DateBehavior and
 * INT96 timestamps read as milliseconds.
 */
public class FilteringReaderTest {

  private static final long DAY = 86_400_000L;
  private static final String[] OPS =
      {"eq", "lt", "lte", "gt", "gte", "betweenOO", "betweenOC", "betweenCO", "betweenCC"};
  // Distinct keys of a column; filter bounds are values of the keys below.
  private static final int KEYS = 60;
  private static final int EQ_KEY = 20;
  private static final int BOUND_KEY = 30;
  private static final int LOW_KEY = 15;
  private static final int HIGH_KEY = 45;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each operation on a column of each type, required and optional, from plain and from dictionary
   * pages, over several pages, batches and row groups, with columns of the other types projected.
   */
  @Test
  public void filtersEveryTypeAndOperation() throws Exception {
    MessageType schema = TestFiles.ALL_TYPES;
    SimpleGroupFactory factory = new SimpleGroupFactory(schema);
    int rows = 5_000;
    List<Group> groups = new ArrayList<>();
    Object[][] expected = new Object[rows][schema.getFieldCount()];
    for (int r = 0; r < rows; r++) {
      Group row = factory.newGroup();
      for (int c = 0; c < schema.getFieldCount(); c++) {
        Type field = schema.getType(c);
        // Long runs of nulls and of values give RLE levels, the mixed stretch bit-packed ones.
        int m = (r + 37 * c) % 400;
        if (field.isRepetition(Type.Repetition.OPTIONAL) && m >= 150 && (m < 250 || r % 3 == 0)) {
          continue;
        }
        // Runs of equal values give RLE dictionary ids, the rest bit-packed ones.
        int key = ((r / 2000) % 2 == 0 ? r / 12 : r * 7 + c) % KEYS;
        expected[r][c] = add(row, field, key);
      }
      groups.add(row);
    }
    for (boolean dictionary : new boolean[] {false, true}) {
      Path path = TestFiles.write(folder.getRoot(), schema, groups, CompressionCodecName.UNCOMPRESSED, dictionary,
          dictionary ? 256 : 1024, 150 * 1024);
      ParquetMetadata footer = TestFiles.footer(path);
      assertTrue(footer.getBlocks().size() > 1);
      List<Type> fields = schema.getFields();
      for (int c = 0; c < fields.size(); c++) {
        Type field = fields.get(c);
        for (String op : OPS) {
          // Every other column is projected beside one operation, two of other types beside the rest.
          List<String> projected = op.equals("lt") ? null : Arrays.asList(
              fields.get((c + 3) % fields.size()).getName(), fields.get((c + 12) % fields.size()).getName());
          read(path, footer, schema, field.getName(), projected, op, bound(field, op, 0), bound(field, op, 1),
              DateBehavior.NORMAL, 777, expected, "dictionary " + dictionary + ", " + field.getName() + " " + op);
        }
      }
    }
  }

  /**
   * A range on a sorted column rules out most pages by their statistics, from a plain footer and
   * from one with page headers; the rows of the skipped pages still count in the deltas.
   */
  @Test
  public void skipsPagesRuledOutByStatistics() throws Exception {
    MessageType schema = MessageTypeParser.parseMessageType(
        "message m { required int32 i; optional binary os (UTF8); optional boolean ob; }");
    SimpleGroupFactory factory = new SimpleGroupFactory(schema);
    int rows = 20_000;
    List<Group> groups = new ArrayList<>();
    Object[][] expected = new Object[rows][3];
    for (int r = 0; r < rows; r++) {
      Group row = factory.newGroup();
      row.add("i", r);
      expected[r][0] = r;
      if (r % 5 != 0) {
        expected[r][1] = add(row, schema.getType(1), r % KEYS);
      }
      if (r % 7 != 0) {
        expected[r][2] = add(row, schema.getType(2), r / 3);
      }
      groups.add(row);
    }
    Path path = TestFiles.write(folder.getRoot(), schema, groups, CompressionCodecName.GZIP, false, 1024,
        64 * 1024);
    ParquetMetadata footer = TestFiles.footer(path);
    ParquetMetadata withHeaders = ColumnChunkMetaDataWithPageHeaders.withPageHeaders(
        FileSystem.getLocal(TestFiles.CONF), path, footer);
    assertTrue(footer.getBlocks().size() > 1);
    // The range spans the start of the second row group.
    int low = (int) footer.getBlocks().get(0).getRowCount() - 700;
    int high = low + 1_500;

    int pages = 0;
    int pagesInRange = 0;
    int firstRow = 0;
    for (BlockMetaData block : withHeaders.getBlocks()) {
      ColumnChunkMetaData chunk = block.getColumns().get(0);
      for (PageHeaderWithOffset page : ((ColumnChunkMetaDataWithPageHeaders) chunk).getPageHeaders()) {
        if (page.getPageHeader().getType() == PageType.DATA_PAGE) {
          int count = page.getPageHeader().getData_page_header().getNum_values();
          pages++;
          if (firstRow <= high && firstRow + count > low) {
            pagesInRange++;
          }
          firstRow += count;
        }
      }
    }
    assertTrue(pages > 3 * pagesInRange);

    for (ParquetMetadata metadata : new ParquetMetadata[] {footer, withHeaders}) {
      String what = "page headers " + (metadata == withHeaders);
      read(path, metadata, schema, "i", null, "betweenCC", low, high, DateBehavior.NORMAL, 128, expected, what);
      Metrics metrics = read(path, metadata, schema, "i", Collections.<String>emptyList(), "betweenCC", low, high,
          DateBehavior.NORMAL, 128, expected, what + ", no projection");
      assertEquals(pagesInRange, metrics.getTotalPageCountRead());
    }
  }

  /**
   * Plain and corrupt-looking (shifted) day numbers read under NORMAL, FIX and DETECT on the simple,
   * delta and filter paths, and an INT96 column filtered under each behaviour.
   */
  @Test
  public void datesFollowDateBehavior() throws Exception {
    MessageType schema = MessageTypeParser.parseMessageType(
        "message m { optional int32 dt (DATE); required int32 i; optional int96 t96; }");
    SimpleGroupFactory factory = new SimpleGroupFactory(schema);
    int rows = 3_000;
    List<Group> groups = new ArrayList<>();
    Integer[] days = new Integer[rows];
    Object[][] expected = new Object[rows][3];
    for (int r = 0; r < rows; r++) {
      Group row = factory.newGroup();
      int key = (r < 1000 ? r / 10 : r * 7) % KEYS;
      // Sparse nulls, then a long run of nulls, then none.
      if (r < 1500 ? r % 9 != 4 : r >= 1700) {
        days[r] = day(key);
        row.add("dt", days[r]);
      }
      row.add("i", r);
      expected[r][1] = r;
      if (r % 4 != 1) {
        expected[r][2] = add(row, schema.getType(2), key);
      }
      groups.add(row);
    }
    assertTrue(day(1) > ValueWriters.DATE_CORRUPTION_THRESHOLD && day(0) < ValueWriters.DATE_CORRUPTION_THRESHOLD);

    for (boolean dictionary : new boolean[] {false, true}) {
      Path path = TestFiles.write(folder.getRoot(), schema, groups, CompressionCodecName.UNCOMPRESSED, dictionary,
          1024, 32 * 1024);
      ParquetMetadata footer = TestFiles.footer(path);
      for (DateBehavior behavior : DateBehavior.values()) {
        for (int r = 0; r < rows; r++) {
          expected[r][0] = days[r] == null ? null : dateMillis(days[r], behavior);
        }
        String what = "dictionary " + dictionary + ", " + behavior;
        // Simple path
        readAll(path, footer, behavior, expected, what, schema);
        // Delta path: the dates projected beside a filter on i
        read(path, footer, schema, "i", null, "gte", rows / 3, null, behavior, 500, expected, what);
        // Filter path: eq on a plain day, the other single bounds on a corrupt-looking one, between
        // bounds on one of each
        for (String op : OPS) {
          long first = dateMillis(day(op.equals("eq") ? EQ_KEY : op.startsWith("between") ? LOW_KEY : BOUND_KEY + 1),
              behavior);
          long second = dateMillis(day(HIGH_KEY), behavior);
          read(path, footer, schema, "dt", null, op, Math.min(first, second), Math.max(first, second), behavior, 500,
              expected, what + ", dt " + op);
        }
        Type t96 = schema.getType(2);
        read(path, footer, schema, "t96", null, "betweenCO", bound(t96, "betweenCO", 0), bound(t96, "betweenCO", 1),
            behavior, 500, expected, what + ", t96");
      }
    }
  }

  /**
   * readValue with a mutator known only as ValueVector.Mutator reads through the form of its
   * type, VarChar or BigInt, and not through itself again.
   */
  @Test
  public void readValueDispatchesOnTheMutatorType() {
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE);
        NullableVarCharVector chars = new NullableVarCharVector("c", allocator);
        NullableBigIntVector longs = new NullableBigIntVector("l", allocator)) {
      ArrowBuf in = allocator.buffer(8);
      in.setInt(0, 3);
      in.setInt(4, 7);
      assertEquals(3, ValueReaders.readValue(in, 0, (ValueVector.Mutator) chars.getMutator(), 0));
      assertEquals(7, ValueReaders.readValue(in, 4, (ValueVector.Mutator) longs.getMutator(), 0));
      in.release();
    }
  }

  /**
   * The day number of key k: odd keys look corrupt, shifted by CORRECT_CORRUPT_DATE_SHIFT.
   */
  private static int day(int k) {
    return k * 13 - 200 + (int) (k % 2 == 1 ? ValueWriters.CORRECT_CORRUPT_DATE_SHIFT : 0);
  }

  private static long dateMillis(int day, DateBehavior behavior) {
    boolean shifted = behavior == DateBehavior.FIX
        || (behavior == DateBehavior.DETECT && day > ValueWriters.DATE_CORRUPTION_THRESHOLD);
    return (day - (shifted ? ValueWriters.CORRECT_CORRUPT_DATE_SHIFT : 0)) * DAY;
  }

  /**
   * Reads the file through a FilteringReader as a caller joins it, with the filter of op and its
   * bounds (second only for between) on one column and the projected columns (null: every other
   * one) beside it, and checks each row, value and delta against the rows for which the converted
   * filter's matches is true. Returns the read's metrics.
   */
  private static Metrics read(Path path, ParquetMetadata footer, MessageType schema, String filterName,
      List<String> projected, String op, Object first, Object second, DateBehavior behavior, int batch,
      Object[][] expected, String what) throws Exception {
    RowGroups rowGroups = RowGroups.from(path, footer, true, Collections.<ColumnChunkMetaData>emptySet());
    Metrics metrics = new Metrics();
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      List<OutputColumn> outputs = new ArrayList<>();
      List<Integer> indexes = new ArrayList<>();
      List<OutputColumn> projections = new ArrayList<>();
      OutputColumn filterColumn = null;
      for (FullColumnDescriptor column : rowGroups.getRowGroupLevelMetadata(0).getColumns()) {
        String name = column.getPath()[0];
        if (!name.equals(filterName) && projected != null && !projected.contains(name)) {
          continue;
        }
        OutputColumn output = new OutputColumn(column, TestFiles.newVector(column, allocator, batch));
        outputs.add(output);
        indexes.add(schema.getFieldIndex(name));
        if (name.equals(filterName)) {
          filterColumn = output;
        } else {
          projections.add(output);
        }
      }
      int filterIndex = schema.getFieldIndex(filterName);
      Class<?> vectorClass = filterColumn.getVector().getClass();
      ParquetFilter generated = op.startsWith("between")
          ? Filters.generateBetween(first, second, op.charAt(7) == 'O', op.charAt(8) == 'O', vectorClass)
          : Filters.generateFilter(first, op, vectorClass);
      boolean int96 = rowGroups.getRowGroupLevelMetadata(0).getColumnChunk(filterColumn.getPath()).isTimeStamp96();
      ParquetFilter converted = ColumnReaderFactory.convertIfNecessary(generated, behavior, int96);
      List<Integer> matching = new ArrayList<>();
      for (int r = 0; r < expected.length; r++) {
        Object value = expected[r][filterIndex];
        if (value != null && converted.matches(filterValue(value))) {
          matching.add(r);
        }
      }
      ParquetFilter filter = converted.withAllocator(allocator);
      try (FilteringReader reader = new FilteringReader(TestFiles.pageReader(allocator, path, metrics, true),
          new ColumnReaderFactory(batch, behavior, false), filter, filterColumn, projections, metrics,
          new SimpleIntVector("deltas", allocator))) {
        int next = 0;
        int groupStart = 0;
        for (int g = 0; g < rowGroups.getGroupCount(); g++) {
          RowGroupMetadata rowGroup = rowGroups.getRowGroupLevelMetadata(g);
          int previous = groupStart - 1;
          try (Reader rowGroupReader = reader.newRowGroupReader(rowGroup)) {
            for (int count = rowGroupReader.eval(); count > 0; count = rowGroupReader.eval()) {
              for (int i = 0; i < count; i++, next++) {
                if (next >= matching.size()) {
                  fail(what + ": more rows than the " + matching.size() + " matching");
                }
                int row = matching.get(next);
                if (row >= groupStart + rowGroup.getRowCount()) {
                  fail(what + ", row " + row + " read in an earlier row group");
                }
                if (reader.getDeltas().get(i) != row - previous - 1) {
                  fail(what + ", row " + row + ": delta " + reader.getDeltas().get(i));
                }
                previous = row;
                for (int c = 0; c < outputs.size(); c++) {
                  Object actual = TestFiles.value(outputs.get(c).getVector(), i);
                  Object wanted = expected[row][indexes.get(c)];
                  if (!Objects.equals(wanted, actual)) {
                    fail(what + ", row " + row + ": " + outputs.get(c).getPath().getPath()[0] + " is " + actual);
                  }
                }
              }
            }
          }
          groupStart += rowGroup.getRowCount();
          assertTrue(what + ", rows missing before row " + groupStart,
              next == matching.size() || matching.get(next) >= groupStart);
        }
        assertEquals(what, matching.size(), next);
      } finally {
        filter.close();
        for (OutputColumn output : outputs) {
          output.getVector().close();
        }
      }
    }
    return metrics;
  }

  /**
   * Reads every column of the schema through a SimpleReader and checks each value.
   */
  private static void readAll(Path path, ParquetMetadata footer, DateBehavior behavior, Object[][] expected,
      String what, MessageType schema) throws Exception {
    RowGroups rowGroups = RowGroups.from(path, footer, true, Collections.<ColumnChunkMetaData>emptySet());
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      List<OutputColumn> outputs = new ArrayList<>();
      for (FullColumnDescriptor column : rowGroups.getRowGroupLevelMetadata(0).getColumns()) {
        outputs.add(new OutputColumn(column, TestFiles.newVector(column, allocator, 500)));
      }
      Metrics metrics = new Metrics();
      try (SimpleReader reader = new SimpleReader(TestFiles.pageReader(allocator, path, metrics, false),
          new ColumnReaderFactory(500, behavior, false), outputs, metrics)) {
        int row = 0;
        for (int g = 0; g < rowGroups.getGroupCount(); g++) {
          try (Reader rowGroupReader = reader.newRowGroupReader(rowGroups.getRowGroupLevelMetadata(g))) {
            for (int count = rowGroupReader.eval(); count > 0; count = rowGroupReader.eval()) {
              for (OutputColumn output : outputs) {
                int c = schema.getFieldIndex(output.getPath().getPath()[0]);
                for (int i = 0; i < count; i++) {
                  Object actual = TestFiles.value(output.getVector(), i);
                  if (!Objects.equals(expected[row + i][c], actual)) {
                    fail(what + ", row " + (row + i) + ": " + output.getPath().getPath()[0] + " is " + actual);
                  }
                }
              }
              row += count;
            }
          }
        }
        assertEquals(what, expected.length, row);
      } finally {
        for (OutputColumn output : outputs) {
          output.getVector().close();
        }
      }
    }
  }

  /**
   * The bound of the given place (0 the first, 1 the second) of op on the field, as the vector
   * class's filter takes it: values of the keys EQ_KEY, BOUND_KEY, LOW_KEY and HIGH_KEY, and for
   * booleans the bounds 0 and 1 (eq 1, lt 1, lte 0, gt 0, gte 1, between 0 and 1).
   */
  private static Object bound(Type field, String op, int place) {
    if (field.asPrimitiveType().getPrimitiveTypeName() == PrimitiveTypeName.BOOLEAN) {
      return op.startsWith("between") ? place : (op.equals("lte") || op.equals("gt") ? 0 : 1);
    }
    int key = op.equals("eq") ? EQ_KEY : !op.startsWith("between") ? BOUND_KEY : place == 0 ? LOW_KEY : HIGH_KEY;
    Object value = add(null, field, key);
    return value instanceof String || value instanceof ByteBuffer ? filterValue(value) : value;
  }

  /**
   * The value as a filter's matches takes it: binary values as ComparableBinary.
   */
  private static Object filterValue(Object value) {
    if (value instanceof String) {
      return new ComparableBinary(((String) value).getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof ByteBuffer) {
      ByteBuffer buffer = (ByteBuffer) value;
      byte[] bytes = new byte[buffer.remaining()];
      buffer.duplicate().get(bytes);
      return new ComparableBinary(bytes);
    }
    return value;
  }

  /**
   * Adds the value of key k (0 to KEYS) of the field's type to the row, when there is one, and
   * returns the value its vector should hold. Values grow with k, except booleans, which are k % 2.
   */
  private static Object add(Group row, Type field, int k) {
    String name = field.getName();
    PrimitiveTypeName physical = field.asPrimitiveType().getPrimitiveTypeName();
    OriginalType original = field.getOriginalType();
    Object value;
    Object written;
    if (physical == PrimitiveTypeName.BOOLEAN) {
      value = k % 2;
      written = k % 2 == 1;
    } else if (physical == PrimitiveTypeName.FLOAT) {
      value = written = k * 1.5f - 40;
    } else if (physical == PrimitiveTypeName.DOUBLE) {
      value = written = k * 0.25 - 7;
    } else if (physical == PrimitiveTypeName.INT96) {
      int julianDay = 2_440_588 + k - 30;
      long nanosOfDay = k * 123_456_789_017L % (DAY * 1_000_000);
      written = new NanoTime(julianDay, nanosOfDay);
      value = (julianDay - 2_440_588L) * DAY + nanosOfDay / 1_000_000;
    } else if (original == OriginalType.DATE) {
      written = k * 37 - 1_000;
      value = (k * 37 - 1_000) * DAY;
    } else if (original == OriginalType.TIME_MILLIS) {
      value = written = k * 1_000 + 7;
    } else if (original == OriginalType.TIMESTAMP_MILLIS) {
      value = written = 1_500_000_000_000L + k * 3_600_001L;
    } else if (original == OriginalType.UTF8) {
      // ASCII: the writer orders binary statistics by signed bytes.
      value = written = k == 0 ? "" : String.format("v%03d", k) + new String(new char[k % 7]).replace('\0', 'x');
    } else if (physical == PrimitiveTypeName.INT32) {
      value = written = k * 1_000_003 - 30_000_000;
    } else if (physical == PrimitiveTypeName.INT64) {
      value = written = k * 10_000_000_019L - 300_000_000_000L;
    } else {
      byte[] bytes = new byte[k == 0 ? 0 : 1 + k % 5];
      for (int j = 0; j < bytes.length; j++) {
        bytes[j] = (byte) (j == 0 ? k : k * 31 + j);
      }
      value = ByteBuffer.wrap(bytes);
      written = Binary.fromConstantByteArray(bytes);
    }
    if (row != null) {
      if (written instanceof Boolean) {
        row.add(name, (Boolean) written);
      } else if (written instanceof Integer) {
        row.add(name, (Integer) written);
      } else if (written instanceof Long) {
        row.add(name, (Long) written);
      } else if (written instanceof Float) {
        row.add(name, (Float) written);
      } else if (written instanceof Double) {
        row.add(name, (Double) written);
      } else if (written instanceof String) {
        row.add(name, (String) written);
      } else if (written instanceof NanoTime) {
        row.add(name, (NanoTime) written);
      } else {
        row.add(name, (Binary) written);
      }
    }
    return value;
  }
}
