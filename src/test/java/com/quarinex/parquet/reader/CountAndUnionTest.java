/*
 * Writes a 3000-row file of a required id column and two optional columns in several row groups,
 * then reads it back through SimpleReader and FilteringReader. The count-only test gives
 * SimpleReader no output columns and checks that each row group's reader returns its rows in
 * batches of at most BATCH until eval gives 0. The union test makes UnionVector outputs for the
 * optional columns and compares each value against the formula that wrote it. It runs once
 * unfiltered and once with a between filter on id, checking the filtered ids as well. Each pass
 * owns its allocator and closes the readers before the vectors.
 */
package com.quarinex.parquet.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.filter.Filters;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;
import com.quarinex.parquet.reader.metadata.RowGroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.complex.UnionVector;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A SimpleReader with no columns gives each row group's row count in batches. An
 * output column whose vector is a UnionVector is filled through its typed child and marked with
 * the child's type, on the simple and on the delta path.
 */
public class CountAndUnionTest {

  /**
   * Only id is required; oi and os hold nulls on a fixed pattern, so the union columns see both
   * nulls and values.
   */
  private static final MessageType SCHEMA = MessageTypeParser.parseMessageType(
      "message m { required int32 id; optional int32 oi; optional binary os (UTF8); }");
  /**
   * 3000 rows at the writer's limits give several row groups, and BATCH of 128 splits each group
   * into several batches.
   */
  private static final int ROWS = 3000;
  private static final int BATCH = 128;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Path path;
  private RowGroups rowGroups;

  @Before
  public void write() throws Exception {
    SimpleGroupFactory factory = new SimpleGroupFactory(SCHEMA);
    List<Group> rows = new ArrayList<>();
    for (int r = 0; r < ROWS; r++) {
      Group row = factory.newGroup().append("id", r);
      // oi is null on every third row and os on every fifth, so row 0 has both null and row 15 has
      // both null.
      if (r % 3 != 0) {
        row.append("oi", r * 2);
      }
      if (r % 5 != 0) {
        row.append("os", "s" + r);
      }
      rows.add(row);
    }
    // The small final size argument is what gives more than one row group, which the assertion
    // below relies on.
    path = TestFiles.write(folder.getRoot(), SCHEMA, rows, CompressionCodecName.UNCOMPRESSED, true, 1024, 16 * 1024);
    rowGroups = TestFiles.rowGroups(path);
    // With one row group the batch counting and the cross-group id tracking below would not be
    // tested.
    assertTrue(rowGroups.getGroupCount() > 1);
  }

  @Test
  public void countOnlyReadGivesEachRowGroupsCountInBatches() throws Exception {
    // An empty output list means no column is decoded, so eval only reports row counts.
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE);
        SimpleReader reader = new SimpleReader(TestFiles.pageReader(allocator, path, new Metrics(), true),
            new ColumnReaderFactory(BATCH, DateBehavior.NORMAL, false), Collections.<OutputColumn>emptyList(), new Metrics())) {
      long total = 0;
      for (int g = 0; g < rowGroups.getGroupCount(); g++) {
        RowGroupMetadata rowGroup = rowGroups.getRowGroupLevelMetadata(g);
        try (Reader rowGroupReader = reader.newRowGroupReader(rowGroup)) {
          int left = rowGroup.getRowCount();
          // eval returns 0 once a row group is used up; a group of 300 rows would give 128, 128,
          // 44 and then 0.
          for (int count = rowGroupReader.eval(); count > 0; count = rowGroupReader.eval()) {
            // Every batch but the last is full, and the last holds the remainder.
            assertEquals(Math.min(BATCH, left), count);
            left -= count;
          }
          assertEquals(0, left);
          total += rowGroup.getRowCount();
        }
      }
      assertEquals(ROWS, total);
    }
  }

  @Test
  public void unionColumnsAreFilledOnTheSimpleAndDeltaPaths() throws Exception {
    for (boolean filtered : new boolean[] {false, true}) {
      try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
        List<OutputColumn> unions = new ArrayList<>();
        OutputColumn idColumn = null;
        // The column list of row group 0 serves for every group, since all groups share the
        // schema.
        for (FullColumnDescriptor column : rowGroups.getRowGroupLevelMetadata(0).getColumns()) {
          if (column.getPath()[0].equals("id")) {
            // id gets an ordinary vector; on the filtered pass it is the filter column, and on the
            // simple pass it is read by no reader.
            idColumn = new OutputColumn(column, TestFiles.newVector(column, allocator, BATCH));
          } else {
            // Every column other than id is read into a union, so the typed child and its type
            // mark are checked for both int32 and UTF8.
            UnionVector union = new UnionVector(column.getPath()[0], allocator, null);
            union.allocateNew();
            unions.add(new OutputColumn(column, union));
          }
        }
        Metrics metrics = new Metrics();
        ColumnReaderFactory factory = new ColumnReaderFactory(BATCH, DateBehavior.NORMAL, false);
        // On the delta path the id filter keeps 500 <= id < 2500, across row groups and batches.
        ReaderFactory readers = filtered
            ? new FilteringReader(TestFiles.pageReader(allocator, path, metrics, false), factory,
                Filters.generateBetween(500, 2500, false, true, NullableIntVector.class), idColumn, unions, metrics,
                new SimpleIntVector("deltas", allocator))
            : new SimpleReader(TestFiles.pageReader(allocator, path, metrics, false), factory, unions, metrics);
        // The filter keeps 500 <= id < 2500 (low bound closed, high bound open), so the first row
        // read has id 500.
        int expectedId = filtered ? 500 : 0;
        for (int g = 0; g < rowGroups.getGroupCount(); g++) {
          try (Reader reader = readers.newRowGroupReader(rowGroups.getRowGroupLevelMetadata(g))) {
            for (int count = reader.eval(); count > 0; count = reader.eval()) {
              // Rows come back in id order across batches and row groups, so one running counter
              // stands for the id of each row.
              for (int i = 0; i < count; i++, expectedId++) {
                String what = "filtered " + filtered + ", id " + expectedId;
                if (filtered) {
                  // Only the filtered pass reads id, so only there can the kept id itself be
                  // checked.
                  assertEquals(what, expectedId, ((NullableIntVector) idColumn.getVector()).getAccessor().get(i));
                }
                Object oi = unions.get(0).getVector().getAccessor().getObject(i);
                Object os = unions.get(1).getVector().getAccessor().getObject(i);
                assertEquals(what, expectedId % 3 == 0 ? null : expectedId * 2, oi);
                // The string column's object is compared through toString, since the union may
                // hand back a text object rather than a String.
                assertEquals(what, expectedId % 5 == 0 ? null : "s" + expectedId, os == null ? null : os.toString());
              }
            }
          }
        }
        // After the last row the counter is one past the last id: 2500 when filtered, 3000
        // otherwise.
        assertEquals(filtered ? 2500 : ROWS, expectedId);
        // Readers are closed before the vectors they fill, and everything is closed before the
        // allocator's try block ends.
        readers.close();
        idColumn.getVector().close();
        for (OutputColumn union : unions) {
          union.getVector().close();
        }
      }
    }
  }
}
