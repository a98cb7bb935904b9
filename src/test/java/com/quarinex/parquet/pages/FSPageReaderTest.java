/*
 * Writes 2,500 rows for each codec, both with and without dictionary encoding. It then reads them
 * back in four combinations: the footer as written or with page headers added, and a single shared
 * stream or one stream per column. Each combination must give exactly the rows written, compared
 * as printed Group strings. The first column chunk must report page headers only for the footer
 * that has them.
 */
package com.quarinex.parquet.pages;

import static org.junit.Assert.assertEquals;

import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.OutputColumn;
import com.quarinex.parquet.reader.Reader;
import com.quarinex.parquet.reader.SimpleReader;
import com.quarinex.parquet.reader.TestFiles;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;
import com.quarinex.parquet.reader.metadata.RowGroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaDataWithPageHeaders;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pages of each chunk read from the file, for every codec, with one shared stream and
 * a stream per column, through IncrementalPageReaderIterator (plain footer) and SmartPRI (footer
 * with page headers).
 */
public class FSPageReaderTest {

  private static final MessageType SCHEMA = MessageTypeParser.parseMessageType(
      "message m { required int64 l; optional binary s (UTF8); }");
  private static final int ROWS = 2500;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void pagesOfEveryCodecReadThroughBothIteratorsAndStreamModes() throws Exception {
    SimpleGroupFactory factory = new SimpleGroupFactory(SCHEMA);
    List<Group> rows = new ArrayList<>();
    List<String> expected = new ArrayList<>();
    for (int r = 0; r < ROWS; r++) {
      // l cycles through 50 distinct multiples of 1000003, so values repeat. For example, r=51
      // gives 1 * 1000003.
      Group g = factory.newGroup().append("l", r % 50 * 1000003L);
      // s is left null on every fifth row, starting at r=0, and otherwise takes one of 37 strings.
      if (r % 5 != 0) {
        g.append("s", "v" + r % 37);
      }
      rows.add(g);
      expected.add(g.toString());
    }
    for (CompressionCodecName codec : new CompressionCodecName[] {
        CompressionCodecName.UNCOMPRESSED, CompressionCodecName.SNAPPY, CompressionCodecName.GZIP}) {
      for (boolean dictionary : new boolean[] {false, true}) {
        Path path = TestFiles.write(folder.getRoot(), SCHEMA, rows, codec, dictionary, 1024, 1024 * 1024);
        ParquetMetadata plain = TestFiles.footer(path);
        ParquetMetadata withHeaders = ColumnChunkMetaDataWithPageHeaders.withPageHeaders(
            FileSystem.getLocal(TestFiles.CONF), path, plain);
        for (ParquetMetadata footer : new ParquetMetadata[] {plain, withHeaders}) {
          RowGroups rowGroups = RowGroups.from(path, footer, false, Collections.<ColumnChunkMetaData>emptySet());
          RowGroupMetadata group = rowGroups.getRowGroupLevelMetadata(0);
          List<FullColumnDescriptor> columns = group.getColumns();
          // hasPageHeaders must be true exactly when the footer with page headers is used.
          assertEquals(footer == withHeaders, group.getColumnChunk(columns.get(0)).hasPageHeaders());
          for (boolean singleStream : new boolean[] {true, false}) {
            // This label names the failing combination in the assertion message.
            String what = codec + (dictionary ? " dictionary" : " plain") + (footer == plain ? " footer" : " headers")
                + (singleStream ? " single stream" : " stream per column");
            assertEquals(what, expected, read(path, rowGroups, singleStream));
          }
        }
      }
    }
  }

  /**
   * Reads every row group through SimpleReader in batches of 1000 rows and gives back the rows as
   * the writer's rows print, null fields left out.
   */
  private static List<String> read(Path path, RowGroups rowGroups, boolean singleStream) throws Exception {
    List<String> read = new ArrayList<>();
    SimpleGroupFactory factory = new SimpleGroupFactory(SCHEMA);
    // Arrow's RootAllocator fails on close if buffers are still allocated, so the vectors must be
    // closed before this try ends.
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      List<OutputColumn> outputs = new ArrayList<>();
      for (FullColumnDescriptor column : rowGroups.getRowGroupLevelMetadata(0).getColumns()) {
        // Vectors sized for 1000 rows match the factory's batch size of 1000.
        outputs.add(new OutputColumn(column, TestFiles.newVector(column, allocator, 1000)));
      }
      try (SimpleReader reader = new SimpleReader(TestFiles.pageReader(allocator, path, new Metrics(), singleStream),
          new ColumnReaderFactory(1000, DateBehavior.NORMAL, false), outputs, new Metrics())) {
        for (int g = 0; g < rowGroups.getGroupCount(); g++) {
          try (Reader groupReader = reader.newRowGroupReader(rowGroups.getRowGroupLevelMetadata(g))) {
            // eval returns the rows in the current batch, and 0 ends the row group.
            for (int count = groupReader.eval(); count > 0; count = groupReader.eval()) {
              for (int r = 0; r < count; r++) {
                // Output 0 is l and output 1 is s, following the order returned by getColumns.
                Long l = (Long) outputs.get(0).getVector().getAccessor().getObject(r);
                Group row = factory.newGroup().append("l", l);
                Object s = outputs.get(1).getVector().getAccessor().getObject(r);
                // A null s is left out, as the rows were built, so the printed strings match.
                if (s != null) {
                  row.append("s", s.toString());
                }
                read.add(row.toString());
              }
            }
          }
        }
      } finally {
        for (OutputColumn output : outputs) {
          // The vectors are closed in finally, even if reading throws, so the allocator can close
          // cleanly.
          output.getVector().close();
        }
      }
    }
    return read;
  }
}
