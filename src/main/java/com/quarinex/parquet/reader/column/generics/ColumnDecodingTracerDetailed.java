/*
 * Extends the column tracer by recording every hook call as an event, in call order: page starts,
 * definition-level and dictionary-id blocks, output batches and skips. Page starts and batches
 * still update the parent counters. When decoding fails, the newline-joined event log is added to
 * the parent's exception context as one more entry. Nothing removes events, so the log grows for
 * the tracer's whole life.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.exceptions.UserException;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.List;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.parquet.format.Encoding;

public class ColumnDecodingTracerDetailed extends ColumnDecodingTracer {
  /**
   * Insertion order is the call order, and each event's toString supplies one line of the log.
   */
  private final List<Object> events = Lists.newArrayList();

  /**
   * Zero-based page number, recorded before it is incremented, so the first page logs as Page = 0.
   */
  private int iPage = 0;

  @Override
  void newPageStarted(Encoding encoding, int size) {
    events.add(new StartPageReadEvent(iPage, encoding, size));
    ++iPage;
    // Delegating keeps the parent's page counters and current encoding in step with the log.
    super.newPageStarted(encoding, size);
  }

  @Override
  void dlRLEBlockRead(int size, int rleValue) {
    // The literal 0 and 1 passed as the mode are compared against RLEBPDecoder.MODE_RLE when the
    // event is built and when it is printed.
    events.add(new StartBlockReadEvent("DL", 0, size, rleValue, null));
  }

  @Override
  void dlBPackedBlockRead(int size, int[] unpackedBPValues) {
    events.add(new StartBlockReadEvent("DL", 1, size, null, unpackedBPValues));
  }

  @Override
  void dictIdRLEBlockRead(int size, int rleValue) {
    events.add(new StartBlockReadEvent("DictId", 0, size, rleValue, null));
  }

  @Override
  void dictIdPackedBlockRead(int size, int[] unpackedValues) {
    events.add(new StartBlockReadEvent("DictId", 1, size, null, unpackedValues));
  }

  @Override
  void batchSent(int outputSize) {
    events.add(new BatchOutputEvent(outputSize));
    super.batchSent(outputSize);
  }

  @Override
  void skippedRecords(long skippedRecords) {
    events.add(new SkipRecordsEvent(false, skippedRecords));
  }

  @Override
  void skippedRecordsBasedOnStats(long skippedRecords) {
    events.add(new SkipRecordsEvent(true, skippedRecords));
  }

  /**
   * Reuses the parent's builder so all the counter context is kept, then adds the full event log
   * before building.
   */
  @Override
  UserException addStatusAndPrepareException(Exception ex, Field columnType, PageReader currentPageReader) {
    UserException.Builder exBuilder = getExceptionBuilder(ex, columnType, currentPageReader);
    exBuilder.addContext("Detailed tracing: " + toString());
    return exBuilder.build(logger);
  }

  @Override
  public String toString() {
    return Joiner.on('\n').join(events);
  }


  interface Event {

  }

  /**
   * Page events print unindented, while block, batch and skip events start with two spaces so they
   * read as nested under their page.
   */
  private static class StartPageReadEvent implements Event {
    private final int pageIndex;

    private final Encoding encoding;
    private final int size;
    StartPageReadEvent(int pageIndex, Encoding encoding, int size) {
      this.pageIndex = pageIndex;

      this.encoding = encoding;
      this.size = size;
    }

    @Override
    public String toString() {
      return "Page = " + pageIndex + ", Size = " + size + ", Encoding = " + encoding.name();
    }
  }

  private static class StartBlockReadEvent implements Event {

    private final String type;
    private final int mode;
    private final int size;

    private final Integer rleValue;
    private final int[] packedValues;

    StartBlockReadEvent(String type, int mode, int size,
        Integer rleValue, int[] packedValues) {
      this.type = type;
      this.mode = mode;
      this.size = size;
      // For a non-RLE block only the first size values are copied. The reader refills the same
      // array for later blocks, so the log must keep its own copy of what this block held.
      if (mode == RLEBPDecoder.MODE_RLE) {
        this.rleValue = rleValue;
        this.packedValues = null;
      } else {
        this.rleValue = null;
        this.packedValues = new int[size];
        System.arraycopy(packedValues, 0, this.packedValues, 0, size);
      }
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("  " + type + "Size = " + size);
      sb.append(", Mode = " + (mode == RLEBPDecoder.MODE_RLE ? "RLE" : "PACKED"));
      if (mode == RLEBPDecoder.MODE_RLE) {
        sb.append(", Value = " + rleValue);
      } else {
        // An empty packed block prints no Values part.
        if (size > 0) {
          sb.append(", Values = " + Joiner.on(",").join(Ints.asList(packedValues).subList(0, size)));
        }
      }
      return sb.toString();
    }
  }

  private static class BatchOutputEvent implements Event {
    private final int size;

    BatchOutputEvent(int size) {
      this.size = size;
    }

    @Override
    public String toString() {
      return "  Records Output In Batch = " + size;
    }
  }

  private static class SkipRecordsEvent implements Event {
    private final boolean basedOnStats;
    private final long skippedRecords;

    SkipRecordsEvent(boolean basedOnStats, long skippedRecords) {
      this.basedOnStats = basedOnStats;
      this.skippedRecords = skippedRecords;
    }

    @Override
    public String toString() {
      // The suffix separates skips reported from statistics from skips counted during decoding.
      return "  Records Skipped " + skippedRecords + (basedOnStats ? " based on stats" : "");
    }
  }
}
