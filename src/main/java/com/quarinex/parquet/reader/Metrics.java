/*
 * Collects reading and decoding statistics per column, keyed by column descriptor, plus the total
 * reader setup time. Readers fetch a ColMetrics once per column with getMetricsForCol and add to
 * its counters. The getTotal methods and getPageReadTimeNanos each sum one counter across all
 * columns. print writes one column's summary line to standard output.
 */
package com.quarinex.parquet.reader;

import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Metrics {

  /**
   * Counters for one column: pages read, pages skipped on statistics, and values and time split by
   * decoding mode.
   */
  public static class ColMetrics {

    private long pageReadingTimeNanos;

    private long pageCountRead;
    private long pageByteSizeRead;
    private long valueCountRead;

    private long pageCountSkippedBasedOnStats;
    private long pageValueCountSkippedBasedOnStats;
    private long pageByteSizeSkippedBasedOnStats;

    private long rleTimeNanos;
    private long packedTimeNanos;
    private long rleValueCount;
    private long packedValueCount;

    public void addPageRead(long byteSize, long valueCount, long readingTimeNanos) {
      pageCountRead += 1;
      pageByteSizeRead += byteSize;
      valueCountRead += valueCount;
      pageReadingTimeNanos += readingTimeNanos;
    }

    /**
     * Adds pageCount pages at once, whereas addSkippedPage adds exactly one.
     */
    public void addSkippedChunk(int pageCount, long byteSize, long valueCount) {
      pageCountSkippedBasedOnStats += pageCount;
      pageByteSizeSkippedBasedOnStats += byteSize;
      pageValueCountSkippedBasedOnStats += valueCount;
    }

    public void addSkippedPage(long byteSize, long valueCount) {
      pageCountSkippedBasedOnStats += 1;
      pageByteSizeSkippedBasedOnStats += byteSize;
      pageValueCountSkippedBasedOnStats += valueCount;
    }

    /**
     * Only the RLE and bit-packed modes are counted. Any other mode throws
     * UnsupportedOperationException, as in addDecodingTime.
     */
    public void addDecodedValues(int currentMode, int dlCount) {
      switch (currentMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          rleValueCount += dlCount;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          packedValueCount += dlCount;
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentMode);
      }
    }

    public void addDecodingTime(int currentMode, long timeNanos) {
      switch (currentMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          rleTimeNanos += timeNanos;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          packedTimeNanos += timeNanos;
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentMode);
      }
    }

    public void print(String name) {

      // Total decode time is RLE time plus packed time, truncated to whole milliseconds.
      long totalMillis = (rleTimeNanos + packedTimeNanos) / (1000 * 1000);
      System.out.printf("%20s: Read batch in %,5dms ", name, totalMillis);
      // The rate is values per second, count * 1e9 / nanos, and 0 when no time was recorded:
      // 2,000,000 values in 500,000,000 ns print as 4.00e+06.
      System.out.printf("| RLE: %,10d in %,4dms %8.2e r/s ", rleValueCount, rleTimeNanos / 1000 / 1000, rleTimeNanos == 0 ? 0 : ((double) rleValueCount * 1000 * 1000 * 1000) / rleTimeNanos);
      System.out.printf("| PACKED %,10d in %,4dms %8.2e r/s", packedValueCount, packedTimeNanos / 1000 / 1000, packedTimeNanos == 0 ? 0 : ((double) packedValueCount * 1000 * 1000 * 1000) / packedTimeNanos);
      // Sizes are shown in whole MB by integer division, so 1,572,864 bytes print as 1.
      System.out.printf("| read %3d pages %,4dMB in %,3d ms", pageCountRead, pageByteSizeRead / 1024 / 1024, pageReadingTimeNanos / 1000 / 1000);
      System.out.printf("| skipped %3d pages %,4dMB",
          pageCountSkippedBasedOnStats, pageByteSizeSkippedBasedOnStats / 1024 / 1024);
      System.out.println();
    }
  }

  private Map<FullColumnDescriptor, ColMetrics> metricsPerCol = new HashMap<>();
  private long readerInitTimeNanos;

  public ColMetrics getMetricsForCol(FullColumnDescriptor col) {
    // Creates and stores an empty ColMetrics on first request, so repeated calls for one column
    // return the same object.
    ColMetrics metrics = metricsPerCol.get(col);
    if (metrics == null) {
      metrics = new ColMetrics();
      metricsPerCol.put(col, metrics);
    }
    return metrics;
  }

  public long getTotalPageCountRead() {
    Collection<ColMetrics> cols = metricsPerCol.values();
    long total = 0;
    for (ColMetrics colMetrics : cols) {
      total += colMetrics.pageCountRead;
    }
    return total;
  }

  public long getTotalPageSizeRead() {
    Collection<ColMetrics> cols = metricsPerCol.values();
    long total = 0;
    for (ColMetrics colMetrics : cols) {
      total += colMetrics.pageByteSizeRead;
    }
    return total;
  }

  public long getPageReadTimeNanos() {
    Collection<ColMetrics> cols = metricsPerCol.values();
    long total = 0;
    for (ColMetrics colMetrics : cols) {
      total += colMetrics.pageReadingTimeNanos;
    }
    return total;
  }

  /**
   * Accumulates across calls; FilteringReader and SimpleReader each add once per row group reader
   * they build.
   */
  public void addReaderInit(long timeNanos) {
    readerInitTimeNanos += timeNanos;
  }

  public long getReaderInitTimeNanos() {
    return readerInitTimeNanos;
  }

  /**
   * Returns the map itself, not a copy, so changes made through it affect this Metrics.
   */
  public Map<FullColumnDescriptor, ColMetrics> getMetricsPerCol() {
    return metricsPerCol;
  }

}
