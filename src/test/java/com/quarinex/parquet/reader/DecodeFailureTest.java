/*
 * Writes an optional int32 column in PLAIN pages, then overwrites the definition-level length
 * prefix of the second data page so that it claims far more bytes than the page holds. Both tests
 * read the only damaged row group in batches until eval throws, and then inspect the UserException
 * message. Without detailed tracing the message gives the column, the records sent upstream and
 * the page encoding counts. With it, the message also lists each page, each level block with its
 * RLE or PACKED mode, and each batch. The allocator is closed after every read, so any buffer
 * still held when the read fails is noticed.
 */
package com.quarinex.parquet.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarinex.common.exceptions.UserException;
import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.Util;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A page whose definition levels cannot be decoded ends the read in a UserException that names
 * the column and tells what the column's tracer saw.
 */
public class DecodeFailureTest {

  /**
   * A single optional column, so a data page starts directly with its definition levels and has no
   * repetition levels.
   */
  private static final MessageType SCHEMA = MessageTypeParser.parseMessageType("message m { optional int32 oi; }");
  private static final int ROWS = 3000;
  /**
   * BATCH is 100, so the first page's whole batches are firstPageValues rounded down to a multiple
   * of 100.
   */
  private static final int BATCH = 100;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Path path;
  /** Values in the first page, the last one read whole. */
  private int firstPageValues;

  /**
   * Writes runs of set rows (RLE levels) between runs of rows set every other row (bit-packed
   * levels), uncompressed and in several pages, then makes the definition levels' length prefix
   * of the second page larger than the page.
   */
  @Before
  public void writeAndDamage() throws IOException {
    SimpleGroupFactory factory = new SimpleGroupFactory(SCHEMA);
    List<Group> rows = new ArrayList<>();
    for (int r = 0; r < ROWS; r++) {
      Group row = factory.newGroup();
      // Rows in even blocks of 40 are all set, which gives RLE runs of 1; in odd blocks only even
      // rows are set, which gives bit-packed levels. For example, row 45 is in block 1 and is odd,
      // so it is null.
      if ((r / 40) % 2 == 0 || r % 2 == 0) {
        row.append("oi", r * 7);
      }
      rows.add(row);
    }
    // The flag is false here, as in the plain case of the filter tests, and the message checks
    // expect PLAIN pages only; the large final size keeps every row in row group 0.
    path = TestFiles.write(folder.getRoot(), SCHEMA, rows, CompressionCodecName.UNCOMPRESSED, false, 1024,
        64 * 1024 * 1024);

    File file = new File(path.toUri().getPath());
    byte[] bytes = Files.readAllBytes(file.toPath());
    // The first column chunk starts with its first page header, and no dictionary page comes
    // before it.
    int first = (int) TestFiles.footer(path).getBlocks().get(0).getColumns().get(0).getStartingPos();
    ByteArrayInputStream in = new ByteArrayInputStream(bytes, first, bytes.length - first);
    PageHeader header = Util.readPageHeader(in);
    firstPageValues = header.getData_page_header().getNum_values();
    // More than two whole batches must fit in the first page so the failure comes after some
    // output, and fewer than ROWS values so a second page exists.
    assertTrue(firstPageValues > 2 * BATCH && firstPageValues < ROWS);
    // Skipping the first page body leaves the stream at the second page's header.
    in.skip(header.getCompressed_page_size());
    Util.readPageHeader(in);
    // available() counts the bytes left to the end of the whole array, so this subtraction gives
    // the absolute offset of the second page's data, where its level length prefix begins.
    int levels = bytes.length - in.available();
    // Little-endian 0x7fffffff
    bytes[levels] = bytes[levels + 1] = bytes[levels + 2] = (byte) 0xff;
    // 0x7fffffff is the largest positive int, far past the end of any page, so decoding the levels
    // fails.
    bytes[levels + 3] = 0x7f;
    Files.write(file.toPath(), bytes);
    // The local file system would otherwise refuse the changed bytes by their checksum.
    Files.deleteIfExists(new File(file.getParentFile(), "." + file.getName() + ".crc").toPath());
  }

  @Test
  public void undecodablePageEndsTheReadWithTheTracersContext() throws Exception {
    String message = readUntilFailure(false);
    assertTrue(message, message.startsWith("DATA_READ ERROR: Failed to decode column oi::Int(32, true)\n"));
    assertTrue(message, message.contains(
        "\nTotal records decoded and sent upstream: " + firstPageValues / BATCH * BATCH + "\n"));
    assertTrue(message, message.contains("\nPLAIN encoded pages read: 1\n"));
    assertTrue(message, message.contains("\nDICTIONARY encoded pages read: 0\n"));
    assertTrue(message, message.contains("\nCurrent page encoding: PLAIN\n"));
    // The per-event section appears only when the factory is built with detailed tracing on.
    assertFalse(message, message.contains("Detailed tracing"));
  }

  @Test
  public void detailedTracingAddsEveryPageBlockAndBatch() throws Exception {
    String message = readUntilFailure(true);
    assertTrue(message, message.startsWith("DATA_READ ERROR: Failed to decode column oi::Int(32, true)\n"));
    // The + 1 drops the newline, so events starts at the "Detailed tracing" line itself.
    String events = message.substring(message.indexOf("\nDetailed tracing: ") + 1);
    assertTrue(message, events.startsWith(
        "Detailed tracing: Page = 0, Size = " + firstPageValues + ", Encoding = PLAIN\n  DLSize = "));
    // The 40-row runs of set rows give an RLE block of value 1, and the alternating rows give
    // PACKED blocks.
    assertTrue(message, events.contains(", Mode = RLE, Value = 1\n"));
    assertTrue(message, events.contains(", Mode = PACKED, Values = "));
    // Only whole lines are counted, and each full batch before the failure logs one line, so with
    // 1037 values this count is 10.
    assertEquals(message, firstPageValues / BATCH,
        Collections.frequency(Arrays.asList(events.split("\n")), "  Records Output In Batch = " + BATCH));
  }

  /**
   * Reads the file in batches until a batch fails, and returns the failure's message.
   */
  private String readUntilFailure(boolean detailedTracing) throws Exception {
    // Only row group 0 is read, which holds the damaged second page.
    RowGroupMetadata group = TestFiles.rowGroups(path).getRowGroupLevelMetadata(0);
    Metrics metrics = new Metrics();
    // Closing the allocator checks that the page that failed to render was released.
    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      return readUntilFailure(allocator, group, metrics, detailedTracing);
    }
  }

  private String readUntilFailure(BufferAllocator allocator, RowGroupMetadata group, Metrics metrics,
      boolean detailedTracing) throws Exception {
    // The output vector comes from the caller's allocator and is closed in finally, before that
    // allocator closes.
    OutputColumn output = new OutputColumn(group.getColumns().get(0),
        TestFiles.newVector(group.getColumns().get(0), allocator, BATCH));
    try (SimpleReader reader = new SimpleReader(TestFiles.pageReader(allocator, path, metrics, true),
        new ColumnReaderFactory(BATCH, DateBehavior.NORMAL, detailedTracing), Collections.singletonList(output),
        metrics);
        Reader rowGroup = reader.newRowGroupReader(group)) {
      // Each eval must return rows until the failure; reaching ROWS or getting 0 means the damage
      // went unnoticed.
      for (int read = 0; read < ROWS; ) {
        int n = rowGroup.eval();
        assertTrue("the damaged page was read", n > 0);
        read += n;
      }
      // fail throws an AssertionError, which the UserException catch does not take; the return
      // only satisfies the compiler.
      fail("the damaged page was read");
      return null;
    } catch (UserException e) {
      // The message is read after try-with-resources has closed the readers, so their release runs
      // even on the failing path.
      return e.getMessage();
    } finally {
      output.getVector().close();
    }
  }
}
