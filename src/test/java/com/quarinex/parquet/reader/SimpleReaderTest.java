/*
 * Builds 20000 rows covering every column of ALL_TYPES, with a fixed pattern of nulls and values.
 * expected records what each vector must hold for every row. The rows are written twice, once
 * plain and uncompressed and once with a dictionary and Snappy. read then pulls every row group
 * back in batches and compares each value. Afterwards the test walks each chunk's page headers
 * itself to count the data pages and their compressed bytes, and checks those totals against the
 * Metrics the read filled.
 */
package com.quarinex.parquet.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroups;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.PageType;
import org.apache.parquet.format.Util;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimpleReader fills one vector of each type with exactly the values written, from plain and
 * from dictionary pages, over several pages, batches and row groups; Metrics counts the pages read.
 */
public class SimpleReaderTest {

  /**
   * 20000 rows at 400 per batch give many batches in every row group.
   */
  private static final int ROWS = 20_000;
  private static final int BATCH = 400;
  /**
   * Milliseconds in a day, used to turn days into epoch milliseconds.
   */
  private static final long DAY = 86_400_000L;
  // Distinct values of a column, by column: dictionary ids of several bit widths, 0 bits included.
  private static final int[] CARDINALITIES = {1, 2, 45, 700};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void readsEveryTypeAsWritten() throws Exception {
    MessageType schema = TestFiles.ALL_TYPES;
    SimpleGroupFactory factory = new SimpleGroupFactory(schema);
    List<Group> rows = new ArrayList<>();
    Object[][] expected = new Object[ROWS][schema.getFieldCount()];
    for (int r = 0; r < ROWS; r++) {
      Group row = factory.newGroup();
      for (int c = 0; c < schema.getFieldCount(); c++) {
        Type field = schema.getType(c);
        // Long runs of nulls and of values give RLE levels, the mixed stretch bit-packed ones.
        int m = (r + 37 * c) % 400;
        // Optional fields are null when m is in [150, 250), and also when m is in [250, 400) on
        // rows where r % 3 == 0. For example, r = 200 with c = 0 gives m = 200, so the row is
        // null.
        if (field.isRepetition(Type.Repetition.OPTIONAL) && m >= 150 && (m < 250 || r % 3 == 0)) {
          continue;
        }
        // Runs of equal values give RLE dictionary ids, the rest bit-packed ones.
        int key = (r / 2000) % 2 == 0 ? r / 12 : r * 7 + c;
        // A boolean takes key % 2 whatever cardinality its column index picks.
        boolean bool = field.asPrimitiveType().getPrimitiveTypeName() == PrimitiveType.PrimitiveTypeName.BOOLEAN;
        // key repeats for 12 rows at a time in even 2000-row blocks (r / 12) and changes every row
        // in odd ones (r * 7 + c). For example, c = 2 uses 45 distinct values.
        expected[r][c] = add(row, field, key % (bool ? 2 : CARDINALITIES[c % CARDINALITIES.length]));
      }
      rows.add(row);
    }

    // The same rows and expected values serve both files.
    for (boolean dictionary : new boolean[] {false, true}) {
      Path path = TestFiles.write(folder.getRoot(), schema, rows,
          dictionary ? CompressionCodecName.SNAPPY : CompressionCodecName.UNCOMPRESSED, dictionary, 4 * 1024, 128 * 1024);
      ParquetMetadata footer = TestFiles.footer(path);
      // The first row group holds more than two batches, so the read crosses both batch and row
      // group boundaries.
      assertTrue(footer.getBlocks().size() > 1 && footer.getBlocks().get(0).getRowCount() > 2 * BATCH);
      for (BlockMetaData block : footer.getBlocks()) {
        for (ColumnChunkMetaData chunk : block.getColumns()) {
          boolean boolColumn = chunk.getType() == PrimitiveType.PrimitiveTypeName.BOOLEAN;
          // Every non-boolean chunk lists PLAIN_DICTIONARY exactly when the dictionary is on, so
          // the second pass really decodes dictionary ids.
          assertEquals(chunk.getPath().toString(), dictionary && !boolColumn,
              chunk.getEncodings().contains(Encoding.PLAIN_DICTIONARY));
        }
      }

      // read checks every value and returns the Metrics it filled.
      Metrics metrics = read(path, schema, expected, "dictionary " + dictionary);

      // The data pages and their compressed sizes, from the page headers of each chunk.
      long pages = 0;
      long bytes = 0;
      try (FSDataInputStream in = FileSystem.getLocal(TestFiles.CONF).open(path)) {
        for (BlockMetaData block : footer.getBlocks()) {
          for (ColumnChunkMetaData chunk : block.getColumns()) {
            // Each header is followed by its compressed payload, so seeking past the payload lands
            // on the next header. The loop stops at the end of the chunk.
            for (in.seek(chunk.getStartingPos()); in.getPos() < chunk.getStartingPos() + chunk.getTotalSize();) {
              PageHeader header = Util.readPageHeader(in);
              if (header.getType() == PageType.DATA_PAGE) {
                pages++;
                // Dictionary pages are stepped over but not counted, matching what Metrics counts.
                bytes += header.getCompressed_page_size();
              }
              in.seek(in.getPos() + header.getCompressed_page_size());
            }
          }
        }
      }
      // More pages than chunks shows that at least some chunks span several pages.
      assertTrue(pages > footer.getBlocks().size() * schema.getFieldCount());
      assertEquals(pages, metrics.getTotalPageCountRead());
      assertEquals(bytes, metrics.getTotalPageSizeRead());
      // Page read time only has to be positive.
      assertTrue(metrics.getPageReadTimeNanos() > 0);
    }
  }

  /**
   * Reads every column of the file in batches of BATCH rows and checks each value.
   */
  private static Metrics read(Path path, MessageType schema, Object[][] expected, String what) throws Exception {
    Metrics metrics = new Metrics();
    RowGroups rowGroups = TestFiles.rowGroups(path);
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      List<OutputColumn> outputs = new ArrayList<>();
      // Vectors are built from group 0's columns and reused for every row group.
      for (FullColumnDescriptor column : rowGroups.getRowGroupLevelMetadata(0).getColumns()) {
        outputs.add(new OutputColumn(column, TestFiles.newVector(column, allocator, BATCH)));
      }
      try (SimpleReader reader = new SimpleReader(TestFiles.pageReader(allocator, path, metrics, true),
          new ColumnReaderFactory(BATCH, DateBehavior.NORMAL, false), outputs, metrics)) {
        int row = 0;
        for (int g = 0; g < rowGroups.getGroupCount(); g++) {
          // Each row group gets its own reader, which is closed before the next one opens.
          try (Reader rowGroupReader = reader.newRowGroupReader(rowGroups.getRowGroupLevelMetadata(g))) {
            for (int count = rowGroupReader.eval(); count > 0; count = rowGroupReader.eval()) {
              for (OutputColumn output : outputs) {
                // Output columns are matched to expected by top-level name rather than by
                // position.
                String name = output.getPath().getPath()[0];
                int c = schema.getFieldIndex(name);
                for (int i = 0; i < count; i++) {
                  // row + i is the row's index in the whole file. row moves on by count only after
                  // every column of the batch is checked.
                  assertEquals(what + ", column " + name + ", row " + (row + i), expected[row + i][c],
                      TestFiles.value(output.getVector(), i));
                }
              }
              row += count;
            }
          }
        }
        // Every written row must be read exactly once across all groups.
        assertEquals(ROWS, row);
      } finally {
        for (OutputColumn output : outputs) {
          output.getVector().close();
        }
      }
    }
    return metrics;
  }

  /**
   * Adds value v of the field's type to the row and returns the value its vector should hold.
   */
  private static Object add(Group row, Type field, int v) {
    String name = field.getName();
    PrimitiveType.PrimitiveTypeName physical = field.asPrimitiveType().getPrimitiveTypeName();
    switch (physical) {
      case BOOLEAN:
        row.add(name, v % 2 == 1);
        // The bit vector's get returns an int, so the expected value is v % 2, not a Boolean.
        return v % 2;
      case FLOAT:
        row.add(name, v * 1.5f - 7);
        // The same float expression on both sides gives identical values, so exact equality holds.
        return v * 1.5f - 7;
      case DOUBLE:
        row.add(name, v * 0.25 - 100);
        return v * 0.25 - 100;
      case INT96: {
        // The stored day is Julian and the expected value is epoch milliseconds, so v = 300 gives
        // day 0. Its nanos are 300 * 123456789017 = 37037036705100, which is 37037036 ms after the
        // epoch.
        int julianDay = 2_440_588 + v - 300;
        // The modulo keeps nanosOfDay inside one day, since v is never negative.
        long nanosOfDay = v * 123_456_789_017L % (DAY * 1_000_000);
        row.add(name, new NanoTime(julianDay, nanosOfDay));
        return (julianDay - 2_440_588L) * DAY + nanosOfDay / 1_000_000;
      }
      default:
        break;
    }
    // Without an original type, the physical type alone decides the value.
    if (field.getOriginalType() == null) {
      switch (physical) {
        case INT32:
          // v stays below 700, so v * 1000003 is under 700 million and fits in an int.
          row.add(name, v * 1_000_003 - 5_000_000);
          return v * 1_000_003 - 5_000_000;
        case INT64:
          row.add(name, v * 10_000_000_019L - 1);
          return v * 10_000_000_019L - 1;
        default: {
          // binary of 0 to 22 bytes
          byte[] bytes = new byte[v % 23];
          for (int j = 0; j < bytes.length; j++) {
            bytes[j] = (byte) (v * 31 + j);
          }
          row.add(name, Binary.fromConstantByteArray(bytes));
          // value wraps VarBinary bytes in a ByteBuffer, and ByteBuffer equality compares content.
          return ByteBuffer.wrap(bytes);
        }
      }
    }
    switch (field.getOriginalType()) {
      case DATE:
        row.add(name, v - 300);
        // Days are stored, and epoch milliseconds are expected; v = 0 gives -300 days.
        return (v - 300) * DAY;
      case TIME_MILLIS:
        row.add(name, v * 1_000 + 7);
        return v * 1_000 + 7;
      case TIMESTAMP_MILLIS:
        row.add(name, 1_500_000_000_000L + v * 3_600_001L);
        return 1_500_000_000_000L + v * 3_600_001L;
      default: {
        // UTF8 strings of 0 to about 45 characters, some not ASCII
        String s = v % 11 == 0 ? "" : "s" + v + new String(new char[v % 30]).replace('\0', 'x') + (v % 5 == 0 ? "\u00fc\u4e2d" : "");
        row.add(name, s);
        return s;
      }
    }
  }
}
