/*
 * Command-line driver that wires the reader parts together. It reads the footer, builds one Arrow
 * vector per column of the first row group, and picks a plain or a filtering row group reader.
 * Each row group gets its own reader, whose eval calls fill the shared vectors a batch at a time,
 * and each batch is printed before the next one overwrites it. All buffers come from one root
 * allocator; readers, filter and vectors are closed before it, and the metrics are printed last.
 */
package com.quarinex.parquet.example;

import com.quarinex.exec.store.parquet.DateBehavior;
import com.quarinex.parquet.pages.FSPageReader;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.FilteringReader;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.OutputColumn;
import com.quarinex.parquet.reader.Reader;
import com.quarinex.parquet.reader.ReaderFactory;
import com.quarinex.parquet.reader.SimpleReader;
import com.quarinex.parquet.reader.column.ColumnReaderFactory;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.filter.Filters;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.quarinex.parquet.reader.metadata.RowGroupMetadata;
import com.quarinex.parquet.reader.metadata.RowGroups;
import com.google.common.base.Joiner;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FixedWidthVector;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.VariableWidthVector;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.CodecFactory;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;

/**
 * Does a caller's part: reads a Parquet file into Arrow vectors in batches and prints its rows,
 * one line each with tab-separated values, then each column's metrics. With a filter, only the
 * rows that pass it are read and printed.
 */
public final class ReadParquet {

  /**
   * Rows per batch, used for every vector's capacity and for the column reader factory.
   */
  private static final int BATCH_SIZE = 4096;
  private static final String USAGE = "usage: ReadParquet <file.parquet> [<column> <eq|lt|lte|gt|gte> <value>"
      + " | <column> <betweenOO|betweenOC|betweenCO|betweenCC> <low> <high>]";

  private ReadParquet() {
  }

  public static void main(String[] args) throws Exception {
    // Accepts a file alone (1 argument), a comparison such as "f.parquet price gt 10" (4), or a
    // between test such as "f.parquet price betweenCO 1 5" (5); anything else prints the usage and
    // stops.
    if (args.length != 1 && args.length != 4 && !(args.length == 5 && args[2].startsWith("between"))) {
      System.err.println(USAGE);
      return;
    }
    Configuration conf = new Configuration();
    Path path = new Path(args[0]);
    ParquetMetadata footer = ParquetFileReader.readFooter(conf, path);
    RowGroups rowGroups = RowGroups.from(path, footer, true, Collections.emptySet());
    // A file with no row groups prints nothing, not even the header line.
    if (rowGroups.getGroupCount() == 0) {
      return;
    }
    RowGroupMetadata first = rowGroups.getRowGroupLevelMetadata(0);
    // The first row group's columns serve as the schema for every group.
    List<FullColumnDescriptor> columns = first.getColumns();

    try (BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE)) {
      List<OutputColumn> outputs = new ArrayList<>();
      OutputColumn filterColumn = null;
      List<String> names = new ArrayList<>();
      for (FullColumnDescriptor column : columns) {
        OutputColumn output = new OutputColumn(column, newVector(column, allocator, BATCH_SIZE));
        // Path segments are joined with dots, e.g. ["a", "b"] becomes "a.b", and the filter column
        // argument must match this form.
        String name = Joiner.on('.').join(column.getPath());
        names.add(name);
        outputs.add(output);
        if (args.length > 1 && name.equals(args[1])) {
          filterColumn = output;
        }
      }
      if (args.length > 1 && filterColumn == null) {
        System.err.println("no column " + args[1] + " in " + names);
        System.err.println(USAGE);
        // The finally below does not yet cover this exit, so the vectors are closed here.
        closeVectors(outputs);
        return;
      }

      Metrics metrics = new Metrics();
      FSPageReader pageReader = new FSPageReader(allocator, path.getFileSystem(conf), path, metrics,
          new CodecFactory(conf, 0), true);
      ColumnReaderFactory factory = new ColumnReaderFactory(BATCH_SIZE, DateBehavior.NORMAL, false);
      ParquetFilter filter = null;
      ReaderFactory readers;
      if (filterColumn == null) {
        readers = new SimpleReader(pageReader, factory, outputs, metrics);
      } else {
        // The vector class decides both how the filter values are parsed and which filter is
        // generated.
        Class<?> vectorClass = filterColumn.getVector().getClass();
        // "between" has seven letters, so charAt(7) and charAt(8) are the two bound letters; each
        // boolean is true where its letter is O, e.g. betweenOC gives true, false.
        ParquetFilter generated = args.length == 4
            ? Filters.generateFilter(parse(args[3], vectorClass), args[2], vectorClass)
            : Filters.generateBetween(parse(args[3], vectorClass), parse(args[4], vectorClass),
                args[2].charAt(7) == 'O', args[2].charAt(8) == 'O', vectorClass);
        // Whether the column is INT96 is taken from the first row group's chunk and passed to the
        // filter conversion.
        boolean int96 = first.getColumnChunk(filterColumn.getPath()).isTimeStamp96();
        filter = ColumnReaderFactory.convertIfNecessary(generated, DateBehavior.NORMAL, int96).withAllocator(allocator);
        List<OutputColumn> projections = new ArrayList<>(outputs);
        // FilteringReader takes the filter column on its own, so it leaves the projections;
        // outputs still holds it for printing.
        projections.remove(filterColumn);
        readers = new FilteringReader(pageReader, factory, filter, filterColumn, projections, metrics,
            new SimpleIntVector("deltas", allocator));
      }

      try {
        System.out.println(Joiner.on('\t').join(names));
        for (int i = 0; i < rowGroups.getGroupCount(); i++) {
          // One reader per row group, closed before the next group starts, while vectors and page
          // reader are shared across groups.
          try (Reader reader = readers.newRowGroupReader(rowGroups.getRowGroupLevelMetadata(i))) {
            // eval returns the rows it placed in the vectors for this batch; 0 ends the group.
            for (int count = reader.eval(); count > 0; count = reader.eval()) {
              printRows(outputs, count);
            }
          }
        }
      } finally {
        // Runs even when reading fails: readers, then filter, then vectors, all before the
        // allocator closes.
        readers.close();
        if (filter != null) {
          filter.close();
        }
        closeVectors(outputs);
      }
      // Metrics are kept per column descriptor and printed under the same dotted names as the
      // header.
      for (int i = 0; i < columns.size(); i++) {
        metrics.getMetricsForCol(columns.get(i)).print(names.get(i));
      }
    }
  }

  /**
   * A vector of the column's type with room for a batch of batchSize rows.
   */
  public static ValueVector newVector(FullColumnDescriptor column, BufferAllocator allocator, int batchSize) {
    String[] path = column.getPath();
    // The vector is nullable, of the column's Arrow type, and named after the last path segment.
    ValueVector vector = FieldType.nullable(column.getType().getType())
        .createNewSingleVector(path[path.length - 1], allocator, null);
    // Variable width vectors get batchSize * 16 bytes of data, e.g. 65536 for 4096 rows, plus room
    // for batchSize values; any other vector must be fixed width for the cast below.
    if (vector instanceof VariableWidthVector) {
      ((VariableWidthVector) vector).allocateNew(batchSize * 16, batchSize);
    } else {
      ((FixedWidthVector) vector).allocateNew(batchSize);
    }
    return vector;
  }

  /**
   * The filter value as the type the column's filters take: epoch milliseconds for dates and
   * timestamps, 0 or 1 for booleans, the UTF-8 bytes of the text for strings and binaries.
   */
  private static Object parse(String value, Class<?> vectorClass) {
    // Only the vector class is checked, so text that does not parse, such as "abc" for a number,
    // throws NumberFormatException out of main.
    if (vectorClass == NullableBigIntVector.class || vectorClass == NullableDateMilliVector.class
        || vectorClass == NullableTimeStampMilliVector.class) {
      return Long.valueOf(value);
    } else if (vectorClass == NullableFloat4Vector.class) {
      return Float.valueOf(value);
    } else if (vectorClass == NullableFloat8Vector.class) {
      return Double.valueOf(value);
    } else if (vectorClass == NullableVarCharVector.class || vectorClass == NullableVarBinaryVector.class) {
      return new ComparableBinary(value.getBytes(StandardCharsets.UTF_8));
    } else {
      // Every other vector class, booleans and ints among them, takes an Integer, e.g. "1" becomes
      // 1.
      return Integer.valueOf(value);
    }
  }

  private static void printRows(List<OutputColumn> outputs, int count) {
    for (int row = 0; row < count; row++) {
      List<Object> values = new ArrayList<>();
      for (OutputColumn output : outputs) {
        Object value = output.getVector().getAccessor().getObject(row);
        // Byte arrays print as lowercase hex, e.g. bytes 0x0A, 0xFF as "0aff"; nulls print as
        // null.
        values.add(value instanceof byte[] ? BaseEncoding.base16().lowerCase().encode((byte[]) value) : value);
      }
      System.out.println(Joiner.on('\t').useForNull("null").join(values));
    }
  }

  private static void closeVectors(List<OutputColumn> outputs) {
    for (OutputColumn output : outputs) {
      output.getVector().close();
    }
  }
}
