/*
 * Writes 10,000 rows with a mix of nulls across six columns and runs ReadParquet.main on the file
 * with standard output captured. The printed lines are compared with strings built from the same
 * row values. Each run prints a header line, the data rows and six trailing metrics lines, so
 * filtered runs compare the lines between the first and the last six. A missing operand or an
 * unknown column must print nothing at all.
 */
package com.quarinex.parquet.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarinex.parquet.reader.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example, run as a user runs it on a file written with parquet-mr: it prints every row
 * written, or only the rows that pass a filter, and a usage line for wrong arguments.
 */
public class ReadParquetTest {

  private static final MessageType SCHEMA = MessageTypeParser.parseMessageType(
      "message m { required int32 id; optional binary name (UTF8); optional double price;"
      + " optional int32 day (DATE); optional boolean ok; optional binary raw; }");
  private static final int ROWS = 10_000;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void printsTheRowsWrittenThenTheMetrics() throws Exception {
    SimpleGroupFactory factory = new SimpleGroupFactory(SCHEMA);
    List<Group> rows = new ArrayList<>();
    List<String> expected = new ArrayList<>();
    List<String> priced = new ArrayList<>();
    List<String> named = new ArrayList<>();
    for (int i = 0; i < ROWS; i++) {
      Group row = factory.newGroup().append("id", i);
      // Nulls follow fixed patterns: name when i%3 is 0, price when i%4 is 1, and ok when i%7 is
      // 5. Names cycle through 50 values.
      String name = i % 3 == 0 ? null : "name-" + (i % 50);
      Double price = i % 4 == 1 ? null : i * 1.5;
      // The expected day prints as a UTC LocalDateTime at the start of day number 18000 + i%30, so
      // for i=0 that is 18000 * 86,400,000 ms.
      String day = new LocalDateTime((18000L + i % 30) * 86_400_000L, DateTimeZone.UTC).toString();
      Boolean ok = i % 7 == 5 ? null : i % 2 == 0;
      if (name != null) {
        row.append("name", name);
      }
      if (price != null) {
        row.append("price", price);
      }
      row.append("day", 18000 + i % 30);
      if (ok != null) {
        row.append("ok", ok);
      }
      // raw holds 0xca and then the low byte of i, printed as hex. For example, i=300 gives
      // 300&0xff = 0x2c, so the line ends in "ca2c".
      row.append("raw", Binary.fromConstantByteArray(new byte[] {(byte) 0xca, (byte) i}));
      rows.add(row);
      expected.add(i + "\t" + name + "\t" + price + "\t" + day + "\t" + ok + "\tca" + String.format("%02x", i & 0xff));
      // Keeps prices in [30, 60). Since price is i*1.5, that is i from 20 to 39, except where i%4
      // is 1. For example, i=20 gives 30.0, which is kept, and i=40 gives 60.0, which is not.
      if (price != null && price >= 30 && price < 60) {
        priced.add(expected.get(i));
      }
      if ("name-7".equals(name)) {
        named.add(expected.get(i));
      }
    }
    Path path = TestFiles.write(folder.getRoot(), SCHEMA, rows, CompressionCodecName.SNAPPY, true, 4 * 1024, 64 * 1024);

    List<String> lines = run(path.toString());
    assertEquals("id\tname\tprice\tday\tok\traw", lines.get(0));
    assertEquals(expected, lines.subList(1, ROWS + 1));
    // One metrics line a column, in column order, counting the pages read.
    assertEquals(ROWS + 1 + 6, lines.size());
    // The metrics come right after the data rows, starting with the id column.
    assertTrue(lines.get(ROWS + 1), lines.get(ROWS + 1).trim().startsWith("id: Read batch"));
    // The second metrics line must report a positive page count.
    assertTrue(lines.get(ROWS + 2), lines.get(ROWS + 2).matches(".*read +[1-9]\\d* pages.*"));

    lines = run(path.toString(), "price", "betweenCO", "30", "60");
    assertEquals(priced, lines.subList(1, lines.size() - 6));
    lines = run(path.toString(), "name", "eq", "name-7");
    assertEquals(named, lines.subList(1, lines.size() - 6));

    // A comparison with no value must print nothing.
    assertEquals(0, run(path.toString(), "id", "gt").size());
    assertEquals(0, run(path.toString(), "nope", "eq", "1").size());
  }

  private static List<String> run(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Output is captured as UTF-8, and the real stream is restored in finally, so a failing run
    // does not leave System.out redirected.
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      ReadParquet.main(args);
    } finally {
      System.setOut(out);
    }
    String text = bytes.toString("UTF-8");
    // Empty output becomes an empty list. Otherwise lines split on "\n", and split drops a
    // trailing empty piece.
    return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
  }
}
