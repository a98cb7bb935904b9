/*
 * Writes generated rows of the ALL_TYPES schema to a temporary Parquet file, reads its footer
 * (with page headers when withPageHeaders adds them) and builds RowGroups from it. The first test
 * checks group and row counts, each column's type, optionality and codec, dictionary flags,
 * running page value indices and integer statistics, all computed from row numbers. The second
 * test checks that RowGroups.from rejects INT96 without its flag, fixed-length byte arrays and
 * chunks mixing dictionary and plain pages. The expected numbers hold only while allTypesRows and
 * the assertions agree on what each row holds.
 */
package com.quarinex.parquet.reader.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarinex.common.exceptions.UserException;
import com.quarinex.common.expression.CompleteType;
import com.quarinex.parquet.reader.TestFiles;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.statistics.IntStatistics;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaDataWithPageHeaders;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A footer turned into row groups, chunks, statistics and column types.
 */
public class RowGroupsTest {

  private static final int ROWS = 3000;

  /**
   * Expected type by column name without the o prefix; both timestamp columns, ts and ts96, must
   * read as TIMESTAMP.
   */
  private static final Map<String, CompleteType> TYPES = ImmutableMap.<String, CompleteType>builder()
      .put("b", CompleteType.BIT).put("i", CompleteType.INT).put("l", CompleteType.BIGINT)
      .put("f", CompleteType.FLOAT).put("d", CompleteType.DOUBLE).put("dt", CompleteType.DATE)
      .put("tm", CompleteType.TIME).put("ts", CompleteType.TIMESTAMP).put("ts96", CompleteType.TIMESTAMP)
      .put("s", CompleteType.VARCHAR).put("bin", CompleteType.VARBINARY).build();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Row r holds r in i and oi, null in every optional column when r % 4 == 0.
   */
  private static List<Group> allTypesRows() {
    SimpleGroupFactory factory = new SimpleGroupFactory(TestFiles.ALL_TYPES);
    List<Group> rows = new ArrayList<>();
    for (int r = 0; r < ROWS; r++) {
      Group g = factory.newGroup();
      // The empty prefix fills the required columns and o the optional ones; when r is a multiple
      // of 4, say 8, the optional columns are skipped and stay null.
      for (String prefix : new String[] {"", "o"}) {
        if (prefix.equals("o") && r % 4 == 0) {
          continue;
        }
        g.add(prefix + "b", r % 3 == 0);
        // i and oi hold the row number itself, which lets the statistics checks compute expected
        // min, max and nulls; s and bin repeat only 10 and 5 values.
        g.add(prefix + "i", r);
        g.add(prefix + "l", r * 1000L);
        g.add(prefix + "f", r / 2f);
        g.add(prefix + "d", r / 4d);
        g.add(prefix + "dt", r);
        g.add(prefix + "tm", r * 1000);
        g.add(prefix + "ts", 1500000000000L + r);
        // NanoTime takes a Julian day and the nanoseconds of that day; here the day cycles through
        // seven values.
        g.add(prefix + "ts96", new NanoTime(2458000 + r % 7, r * 1000L));
        g.add(prefix + "s", "s" + r % 10);
        g.add(prefix + "bin", Binary.fromString("b" + r % 5));
      }
      rows.add(g);
    }
    return rows;
  }

  private static ParquetMetadata withPageHeaders(Path path) throws IOException {
    return ColumnChunkMetaDataWithPageHeaders.withPageHeaders(FileSystem.getLocal(TestFiles.CONF), path,
        TestFiles.footer(path));
  }

  @Test
  public void footerGivesRowGroupsChunksStatisticsAndTypes() throws Exception {
    // The size arguments must be small enough that the asserts below find more than one row group
    // and more than one page in i or oi.
    Path path = TestFiles.write(folder.getRoot(), TestFiles.ALL_TYPES, allTypesRows(), CompressionCodecName.SNAPPY,
        true, 1024, 64 * 1024);
    ParquetMetadata footer = withPageHeaders(path);
    // true allows INT96 columns (the second test shows the error without it); an empty required
    // set keeps every column.
    RowGroups rowGroups = RowGroups.from(path, footer, true, Collections.<ColumnChunkMetaData>emptySet());

    assertTrue(rowGroups.getGroupCount() > 1);
    assertEquals(footer.getBlocks().size(), rowGroups.getGroupCount());
    assertEquals(ROWS, rowGroups.getRowCount());
    // Row number of the group's first row: rows are written in order and i holds the row number,
    // so it is the sum of the earlier groups' row counts.
    int firstRow = 0;
    boolean someDictionary = false;
    boolean somePlain = false;
    boolean severalPages = false;
    for (int g = 0; g < rowGroups.getGroupCount(); g++) {
      RowGroupMetadata group = rowGroups.getRowGroupLevelMetadata(g);
      assertEquals(footer.getBlocks().get(g).getRowCount(), group.getRowCount());
      assertEquals(TestFiles.ALL_TYPES.getColumns().size(), group.getColumns().size());
      for (FullColumnDescriptor column : group.getColumns()) {
        String name = column.getPath()[0];
        // Stripping o maps oi to i; no required column name starts with o.
        assertEquals(name, TYPES.get(name.startsWith("o") ? name.substring(1) : name), column.getType());
        assertEquals(name.startsWith("o"), column.isOptional());
        ColumnMetadata chunk = group.getColumnChunk(column);
        assertEquals(CompressionCodecName.SNAPPY, chunk.getCodec());
        assertEquals(name, chunk.isDictionaryEncoded(), chunk.getDictionaryPage() != null);
        someDictionary |= chunk.isDictionaryEncoded();
        somePlain |= !chunk.isDictionaryEncoded();

        List<PageMetadata> pages = new ArrayList<>();
        for (Iterator<PageMetadata> it = chunk.getPages(); it.hasNext();) {
          pages.add(it.next());
        }
        assertEquals(pages.size(), chunk.getPageCount());
        int values = 0;
        for (PageMetadata page : pages) {
          // First value indices must be running sums of the earlier pages' counts, for example 0,
          // 400, 800 for pages of 400.
          assertEquals(values, page.getFirstValueIndex());
          values += page.getValueCount();
        }
        // The counts add up to the group's row count for oi too, so page value counts include null
        // entries.
        assertEquals(group.getRowCount(), values);

        if (name.equals("i") || name.equals("oi")) {
          severalPages |= pages.size() > 1;
          int lastRow = firstRow + group.getRowCount() - 1;
          assertStats(chunk.getColumnStats(), firstRow, lastRow, name.equals("oi"));
          for (PageMetadata page : pages) {
            // Each row gives exactly one value, so a page's first row is the group's first row
            // plus the page's first value index.
            int from = firstRow + page.getFirstValueIndex();
            int to = from + page.getValueCount() - 1;
            assertStats(page.getPageStats(), from, to, name.equals("oi"));
            assertEquals(name.equals("oi") ? nulls(from, to) : 0, page.getNullCount());
          }
        }
      }
      firstRow += group.getRowCount();
    }
    // Without both encodings and a multi-page chunk the loop above would prove less, so the file
    // layout itself is asserted.
    assertTrue(someDictionary && somePlain && severalPages);

    // A footer without page headers gives the same chunks, without pages.
    RowGroupMetadata plain = RowGroups.from(path, TestFiles.footer(path), true,
        Collections.<ColumnChunkMetaData>emptySet()).getRowGroupLevelMetadata(0);
    for (FullColumnDescriptor column : plain.getColumns()) {
      assertFalse(plain.getColumnChunk(column).hasPageHeaders());
      assertEquals(0, plain.getColumnChunk(column).getPageCount());
    }

    // Required chunks keep only their own columns.
    Set<ColumnChunkMetaData> required = new HashSet<>();
    for (BlockMetaData block : footer.getBlocks()) {
      for (ColumnChunkMetaData chunk : block.getColumns()) {
        if (chunk.getPath().toDotString().equals("i") || chunk.getPath().toDotString().equals("os")) {
          required.add(chunk);
        }
      }
    }
    RowGroups some = RowGroups.from(path, footer, true, required);
    for (int g = 0; g < some.getGroupCount(); g++) {
      List<FullColumnDescriptor> columns = some.getRowGroupLevelMetadata(g).getColumns();
      assertEquals(2, columns.size());
      // The returned columns keep this order, i before os.
      assertEquals("i", columns.get(0).getPath()[0]);
      assertEquals("os", columns.get(1).getPath()[0]);
    }
  }

  /**
   * Counts the multiples of 4 in from..to; 0..7 gives 2 (rows 0 and 4).
   */
  private static int nulls(int from, int to) {
    int nulls = 0;
    for (int r = from; r <= to; r++) {
      nulls += r % 4 == 0 ? 1 : 0;
    }
    return nulls;
  }

  /**
   * Rows from..to hold their own numbers, and with nulls every fourth of them is null.
   */
  private static void assertStats(Stats stats, int from, int to, boolean withNulls) {
    IntStatistics statistics = stats.unwrap(IntStatistics.class);
    // A null first row moves min to the next row, and a null last row moves max back one: with
    // nulls, rows 400..800 give min 401 and max 799.
    int min = withNulls && from % 4 == 0 ? from + 1 : from;
    int max = withNulls && to % 4 == 0 ? to - 1 : to;
    assertEquals(min, statistics.getMin());
    assertEquals(max, statistics.getMax());
    assertEquals(withNulls ? nulls(from, to) : 0, statistics.getNumNulls());
  }

  @Test
  public void unreadableColumnsAndMixedPagesAreRejected() throws Exception {
    Path path = TestFiles.write(folder.getRoot(), TestFiles.ALL_TYPES, allTypesRows(),
        CompressionCodecName.UNCOMPRESSED, true, 64 * 1024, 1024 * 1024);
    try {
      // false forbids INT96, and ALL_TYPES has ts96 columns, so this must throw.
      RowGroups.from(path, TestFiles.footer(path), false, Collections.<ColumnChunkMetaData>emptySet());
      fail("INT96 read without the flag");
    } catch (UserException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("INT96"));
    }

    // Fixed-length binary with no decimal annotation, rejected even with the INT96 flag on.
    MessageType fixed = MessageTypeParser.parseMessageType("message m { required fixed_len_byte_array(4) x; }");
    SimpleGroupFactory factory = new SimpleGroupFactory(fixed);
    Path fixedPath = TestFiles.write(folder.getRoot(), fixed,
        Collections.singletonList(factory.newGroup().append("x", Binary.fromString("abcd"))),
        CompressionCodecName.UNCOMPRESSED, false, 1024, 1024 * 1024);
    try {
      RowGroups.from(fixedPath, TestFiles.footer(fixedPath), true, Collections.<ColumnChunkMetaData>emptySet());
      fail("FIXED_LEN_BYTE_ARRAY without a decimal read");
    } catch (UserException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("FIXED_LEN_BYTE_ARRAY"));
    }

    // Few distinct strings fill dictionary pages, then long unique strings outgrow the dictionary
    // and the writer goes on with plain pages in the same chunk.
    MessageType strings = MessageTypeParser.parseMessageType("message m { required binary s (UTF8); }");
    factory = new SimpleGroupFactory(strings);
    List<Group> rows = new ArrayList<>();
    for (int r = 0; r < 3000; r++) {
      // Rows from 1000 on are r zero-padded to 100 digits, so every one is distinct: 1000 becomes
      // 96 zeros followed by 1000.
      rows.add(factory.newGroup().append("s", r < 1000 ? "v" + r % 5 : String.format("%0100d", r)));
    }
    // The sizes passed keep all 3000 rows in one row group, as asserted next, so the dictionary
    // and plain pages share one chunk.
    Path mixed = TestFiles.write(folder.getRoot(), strings, rows, CompressionCodecName.UNCOMPRESSED, true, 1024,
        8 * 1024 * 1024);
    ParquetMetadata mixedFooter = withPageHeaders(mixed);
    assertEquals(1, mixedFooter.getBlocks().size());
    try {
      RowGroups.from(mixed, mixedFooter, true, Collections.<ColumnChunkMetaData>emptySet());
      fail("mixed dictionary and plain pages");
    } catch (UnsupportedOperationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("partial dictionary"));
    }
  }
}
