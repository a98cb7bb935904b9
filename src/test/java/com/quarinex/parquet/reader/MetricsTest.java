/*
 * Writes a small two-column file and reads its only row group twice, once in full with
 * SimpleReader and once through FilteringReader. A single Metrics object collects the counts from
 * the page reader and the row reader in each case. The test checks those counts against what
 * parquet-mr reports for the same file. The per-column counters are not read through getters.
 * Instead, print sends each ColMetrics to a captured System.out and parses the lines with PRINTED,
 * so the printed format is held fixed too. dataPages supplies the expected page lists and sizes.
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
import com.google.common.base.Joiner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What Metrics tells after a read: each column's pages read and skipped, its definition levels
 * decoded from RLE and from bit-packed runs, and the reader set-up time.
 */
public class MetricsTest {

  /**
   * i is required and ol optional, so only ol carries nulls and definition levels that vary from
   * row to row.
   */
  private static final MessageType SCHEMA = MessageTypeParser.parseMessageType(
      "message m { required int32 i; optional int64 ol; }");
  /**
   * BATCH sizes both the output vectors and the column readers, so the 3000 rows take several eval
   * calls.
   */
  private static final int ROWS = 3000;
  private static final int BATCH = 500;
  /** name: RLE values, PACKED values, pages read, pages skipped */
  private static final Pattern PRINTED = Pattern.compile(
      " *(\\S+): Read batch in .*\\| RLE: +([\\d,]+) in .*\\| PACKED +([\\d,]+) in .*\\| read +(\\d+) pages .*"
      + "\\| skipped +(\\d+) pages .*");

  /**
   * TemporaryFolder gives each test a new directory and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * i counts the rows up. ol is set on the first 1000 rows (long runs, RLE), on every other row
   * of the next 1000 (bit-packed) and null on the rest (RLE again).
   */
  private Path write() throws IOException {
    SimpleGroupFactory factory = new SimpleGroupFactory(SCHEMA);
    List<Group> rows = new ArrayList<>();
    for (int r = 0; r < ROWS; r++) {
      Group row = factory.newGroup().append("i", r);
      // Rows 0 to 999 all set ol, and rows 1000 to 1999 set it only when r is even. Rows 2000 to
      // 2999 leave it null, so 1500 values are written in all.
      if (r < 1000 || (r < 2000 && r % 2 == 0)) {
        row.append("ol", (long) r * 3);
      }
      rows.add(row);
    }
    // Uncompressed and without a dictionary. The 1024-byte page size splits each column into
    // several pages, and the 64 MiB row group keeps all 3000 rows in group 0, the only group the
    // tests read.
    return TestFiles.write(folder.getRoot(), SCHEMA, rows, CompressionCodecName.UNCOMPRESSED, false, 1024,
        64 * 1024 * 1024);
  }

  @Test
  public void readCountsEachColumnsPagesAndLevelRuns() throws Exception {
    Path path = write();
    Map<String, List<DataPage>> pages = dataPages(path);
    // More than two pages per column lets the filtered test tell skipped pages apart from read
    // ones.
    assertTrue(pages.get("i").size() > 2 && pages.get("ol").size() > 2);

    // The same Metrics goes to the page reader and to the row reader, so page counts and level
    // counts end up in one object.
    Metrics metrics = new Metrics();
    RowGroupMetadata group = TestFiles.rowGroups(path).getRowGroupLevelMetadata(0);
    int rows = 0;
    // The finally below closes the vectors before this try closes the allocator, so no buffers are
    // still held when it closes.
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      List<OutputColumn> outputs = outputs(group, allocator);
      try (SimpleReader reader = new SimpleReader(TestFiles.pageReader(allocator, path, metrics, true),
          new ColumnReaderFactory(BATCH, DateBehavior.NORMAL, false), outputs, metrics);
          Reader rowGroup = reader.newRowGroupReader(group)) {
        // eval returns the number of rows in the batch it filled, and 0 ends the row group.
        for (int n = rowGroup.eval(); n > 0; n = rowGroup.eval()) {
          rows += n;
        }
      } finally {
        close(outputs);
      }
    }
    assertEquals(ROWS, rows);

    Map<String, long[]> printed = print(metrics);
    // A required column has one level for every value, all of them RLE.
    assertEquals("i", ROWS, printed.get("i")[0]);
    assertEquals("i", 0, printed.get("i")[1]);
    // Index 0 is the RLE count and index 1 the bit-packed count.
    long rle = printed.get("ol")[0];
    long packed = printed.get("ol")[1];
    // Each row has one definition level, null or not, so the two counts together must reach 3000.
    assertEquals("ol", ROWS, rle + packed);
    // The alternating stretch from row 1000 to 1999 cannot form runs, which gives at least 1000
    // bit-packed levels. The long stretches before and after it give at least 1000 RLE levels.
    assertTrue("ol: " + rle + " RLE, " + packed + " packed", packed >= 1000 && rle >= 1000);
    long bytes = 0;
    for (String column : new String[] {"i", "ol"}) {
      // Index 2 is pages read and index 3 pages skipped: a read with no filter reads every page
      // and skips none.
      assertEquals(column, pages.get(column).size(), printed.get(column)[2]);
      assertEquals(column, 0, printed.get(column)[3]);
      for (DataPage page : pages.get(column)) {
        // With UNCOMPRESSED the compressed size is the stored size; the sum covers both columns.
        bytes += page.getCompressedSize();
      }
    }
    assertEquals(pages.get("i").size() + pages.get("ol").size(), metrics.getTotalPageCountRead());
    assertEquals(bytes, metrics.getTotalPageSizeRead());
    // Only a positive value is required, since the time itself varies.
    assertTrue(metrics.getReaderInitTimeNanos() > 0);
  }

  @Test
  public void filteredReadCountsThePagesItSkips() throws Exception {
    Path path = write();
    Map<String, List<DataPage>> pages = dataPages(path);

    Metrics metrics = new Metrics();
    RowGroupMetadata group = TestFiles.rowGroups(path).getRowGroupLevelMetadata(0);
    int rows = 0;
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      List<OutputColumn> outputs = outputs(group, allocator);
      // Projects ol and filters on outputs.get(0). This relies on getColumns listing i before ol,
      // as the schema does.
      List<OutputColumn> projections = outputs.subList(1, 2);
      // Only the last row passes, so only the last page of either column is read.
      try (FilteringReader reader = new FilteringReader(TestFiles.pageReader(allocator, path, metrics, true),
          new ColumnReaderFactory(BATCH, DateBehavior.NORMAL, false),
          Filters.generateFilter(ROWS - 1, "gte", NullableIntVector.class), outputs.get(0), projections, metrics,
          new SimpleIntVector("deltas", allocator));
          Reader rowGroup = reader.newRowGroupReader(group)) {
        for (int n = rowGroup.eval(); n > 0; n = rowGroup.eval()) {
          rows += n;
        }
      } finally {
        close(outputs);
      }
    }
    // Exactly one row, the last, comes back.
    assertEquals(1, rows);

    Map<String, long[]> printed = print(metrics);
    assertEquals(1, printed.get("i")[2]);
    // Read plus skipped equals the column's page count, so every page is accounted for exactly
    // once.
    assertEquals(pages.get("i").size() - 1, printed.get("i")[3]);
    assertEquals(1, printed.get("ol")[2]);
    assertEquals(pages.get("ol").size() - 1, printed.get("ol")[3]);
    assertTrue(metrics.getReaderInitTimeNanos() > 0);
  }

  /**
   * One OutputColumn per column of the row group, each with a new vector sized for BATCH rows.
   * Callers must release them through close.
   */
  private static List<OutputColumn> outputs(RowGroupMetadata group, BufferAllocator allocator) {
    List<OutputColumn> outputs = new ArrayList<>();
    for (FullColumnDescriptor column : group.getColumns()) {
      outputs.add(new OutputColumn(column, TestFiles.newVector(column, allocator, BATCH)));
    }
    return outputs;
  }

  /**
   * Releases each vector's buffers but leaves the allocator open.
   */
  private static void close(List<OutputColumn> outputs) {
    for (OutputColumn output : outputs) {
      output.getVector().close();
    }
  }

  /**
   * Prints each column's metrics as a caller does and reads the counters back from the lines.
   */
  private static Map<String, long[]> print(Metrics metrics) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // The default locale is forced to US so grouped numbers print with commas, as PRINTED's [\d,]
    // and the comma removal expect. The finally restores both the locale and System.out.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.US);
    try {
      // Autoflush makes sure every printed line reaches the buffer.
      System.setOut(new PrintStream(out, true));
      for (Map.Entry<FullColumnDescriptor, Metrics.ColMetrics> entry : metrics.getMetricsPerCol().entrySet()) {
        entry.getValue().print(Joiner.on('.').join(entry.getKey().getPath()));
      }
    } finally {
      System.setOut(stdout);
      Locale.setDefault(locale);
    }
    Map<String, long[]> printed = new HashMap<>();
    // One line per column. A line that does not match PRINTED fails the test with that line as the
    // message.
    for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
      Matcher m = PRINTED.matcher(line);
      assertTrue(line, m.matches());
      long[] counts = new long[4];
      for (int i = 0; i < 4; i++) {
        // Group 1 is the name, so the counters are groups 2 to 5; for example "1,500" parses to
        // 1500.
        counts[i] = Long.parseLong(m.group(i + 2).replace(",", ""));
      }
      // The key is the column path joined with dots, which is just "i" or "ol" for these top-level
      // columns.
      printed.put(m.group(1), counts);
    }
    // Exactly one printed line per column, two in all.
    assertEquals(printed.keySet().toString(), 2, printed.size());
    return printed;
  }

  /**
   * The data pages of each column of the first row group, as parquet-mr reads them.
   */
  private static Map<String, List<DataPage>> dataPages(Path path) throws IOException {
    Map<String, List<DataPage>> pages = new HashMap<>();
    try (ParquetFileReader reader = ParquetFileReader.open(TestFiles.CONF, path)) {
      // Reading only the first row group is enough because write keeps all rows in one.
      PageReadStore rowGroup = reader.readNextRowGroup();
      for (ColumnDescriptor column : SCHEMA.getColumns()) {
        org.apache.parquet.column.page.PageReader pageReader = rowGroup.getPageReader(column);
        List<DataPage> columnPages = new ArrayList<>();
        // readPage returns null once the chunk has no more data pages.
        for (DataPage page = pageReader.readPage(); page != null; page = pageReader.readPage()) {
          columnPages.add(page);
        }
        // Keyed by top-level name so the keys match those that print produces.
        pages.put(column.getPath()[0], columnPages);
      }
    }
    return pages;
  }
}
