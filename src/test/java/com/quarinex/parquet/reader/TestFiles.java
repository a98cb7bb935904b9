/*
 * Shared helpers for the reader tests. write produces a file with parquet-mr's example writer,
 * with the page size, row group size, codec and dictionary chosen by the caller. footer, rowGroups
 * and pageReader then open that file for this package's readers, all through the same CONF.
 * newVector makes the output vectors, and value reads one slot back as a plain Java object to
 * compare with what was written.
 */
package com.quarinex.parquet.reader;

import com.quarinex.parquet.example.ReadParquet;
import com.quarinex.parquet.pages.FSPageReader;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroups;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.CodecFactory;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;

/**
 * Writes Parquet files at test time with parquet-mr's example writer, and opens them the way a
 * caller of the reader does.
 */
public final class TestFiles {

  /**
   * A single Hadoop Configuration is shared by the writer, footer reads and the local FileSystem.
   */
  public static final Configuration CONF = new Configuration();

  /**
   * One column of each type the reader fills, required and optional.
   */
  public static final MessageType ALL_TYPES = MessageTypeParser.parseMessageType(
      "message all {\n"
      + "  required boolean b; optional boolean ob;\n"
      + "  required int32 i; optional int32 oi;\n"
      + "  required int64 l; optional int64 ol;\n"
      + "  required float f; optional float of;\n"
      + "  required double d; optional double od;\n"
      + "  required int32 dt (DATE); optional int32 odt (DATE);\n"
      + "  required int32 tm (TIME_MILLIS); optional int32 otm (TIME_MILLIS);\n"
      + "  required int64 ts (TIMESTAMP_MILLIS); optional int64 ots (TIMESTAMP_MILLIS);\n"
      + "  required int96 ts96; optional int96 ots96;\n"
      + "  required binary s (UTF8); optional binary os (UTF8);\n"
      + "  required binary bin; optional binary obin;\n"
      + "}");

  /**
   * Only static helpers, so no instances.
   */
  private TestFiles() {
  }

  /**
   * Writes the rows into a new file under dir. A small page size gives several pages a chunk, a
   * small row group size several row groups.
   */
  public static Path write(File dir, MessageType schema, List<Group> rows, CompressionCodecName codec,
      boolean dictionary, int pageSize, int rowGroupSize) throws IOException {
    // nanoTime in the name gives each call its own file, so the plain and dictionary writes of one
    // test do not collide.
    Path path = new Path(new File(dir, "file-" + System.nanoTime() + ".parquet").getAbsolutePath());
    // Closing the writer writes the footer, so the file can only be read after this try ends.
    try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(path)
        .withConf(CONF)
        .withType(schema)
        .withCompressionCodec(codec)
        .withDictionaryEncoding(dictionary)
        .withPageSize(pageSize)
        .withDictionaryPageSize(Math.max(pageSize, 64 * 1024))
        .withRowGroupSize(rowGroupSize)
        .build()) {
      for (Group row : rows) {
        writer.write(row);
      }
    }
    return path;
  }

  public static ParquetMetadata footer(Path path) throws IOException {
    return ParquetFileReader.readFooter(CONF, path);
  }

  public static RowGroups rowGroups(Path path) throws IOException {
    // Builds the row group metadata from a freshly read footer; every test passes the same fixed
    // extra arguments.
    return RowGroups.from(path, footer(path), true, Collections.emptySet());
  }

  public static FSPageReader pageReader(BufferAllocator allocator, Path path, Metrics metrics, boolean singleStream)
      throws IOException {
    // The caller's Metrics goes to the page reader so page counts and times land there. The
    // CodecFactory decompresses Snappy chunks; every caller passes singleStream as true.
    return new FSPageReader(allocator, FileSystem.getLocal(CONF), path, metrics,
        new CodecFactory(CONF, 64 * 1024), singleStream);
  }

  /**
   * A vector of the column's type with room for a batch of maxEvalCount rows, made as the example
   * makes it.
   */
  public static ValueVector newVector(FullColumnDescriptor column, BufferAllocator allocator, int maxEvalCount) {
    // Tests make their vectors the same way the example reader does.
    return ReadParquet.newVector(column, allocator, maxEvalCount);
  }

  /**
   * The value at index i of the vector, null when unset: a String for VarChar, a ByteBuffer for
   * VarBinary, the accessor's get for the rest.
   */
  public static Object value(ValueVector vector, int i) {
    // Nullness is checked through the base accessor before any cast.
    if (vector.getAccessor().isNull(i)) {
      return null;
    } else if (vector instanceof NullableBitVector) {
      return ((NullableBitVector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableIntVector) {
      return ((NullableIntVector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableBigIntVector) {
      return ((NullableBigIntVector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableFloat4Vector) {
      return ((NullableFloat4Vector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableFloat8Vector) {
      return ((NullableFloat8Vector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableDateMilliVector) {
      return ((NullableDateMilliVector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableTimeMilliVector) {
      return ((NullableTimeMilliVector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableTimeStampMilliVector) {
      return ((NullableTimeStampMilliVector) vector).getAccessor().get(i);
    } else if (vector instanceof NullableVarCharVector) {
      // Decodes the UTF-8 bytes so the result compares equal to the written String.
      return new String(((NullableVarCharVector) vector).getAccessor().get(i), StandardCharsets.UTF_8);
    } else {
      // Any other type is taken as VarBinary; a vector of some other class would throw
      // ClassCastException here.
      return ByteBuffer.wrap(((NullableVarBinaryVector) vector).getAccessor().get(i));
    }
  }
}
