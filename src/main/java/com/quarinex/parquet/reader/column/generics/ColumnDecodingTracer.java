/*
 * Keeps running counters for one column's decoding so that a decode failure can be reported with
 * context: records sent upstream overall and within the current page, and how many PLAIN and
 * dictionary pages were read. A page reader calls newPageStarted at each page and batchSent after
 * each output. On failure, addStatusAndPrepareException turns the exception into a data-read error
 * carrying these counters plus the page reader's own state. The block and skip hooks do nothing
 * here, leaving them for a subclass to override.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.exceptions.UserException;
import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.column.page.PageReader;

import java.util.Map;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.parquet.format.Encoding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnDecodingTracer {
  protected static final Logger logger = LoggerFactory.getLogger(ColumnDecodingTracer.class);

  /**
   * Cumulative across all pages, while recordsDecodedInCurrentPageReader is reset by
   * newPageStarted.
   */
  private long recordsDecodedAndSentUpstream;
  private long recordsDecodedInCurrentPageReader;

  private long numPlainEncodedPagesRead;
  private long numDictEncodedPagesRead;

  private Encoding currentPageEncoding;
  /**
   * Boxed so that null means the value was never set, and the exception context then omits the
   * entry.
   */
  private Integer dictSize;
  private Integer dictEntriesPassingFilter;

  /**
   * Only PLAIN_DICTIONARY and PLAIN pages are counted, but any other encoding still becomes the
   * current encoding.
   */
  void newPageStarted(Encoding encoding, int size) {
    if (encoding == Encoding.PLAIN_DICTIONARY) {
      ++numDictEncodedPagesRead;
    } else if (encoding == Encoding.PLAIN) {
      ++numPlainEncodedPagesRead;
    }

    this.currentPageEncoding = encoding;
    recordsDecodedInCurrentPageReader = 0;
  }

  void dlRLEBlockRead(int size, int rleValue) {}

  void dlBPackedBlockRead(int size, int[] unpackedValues) {}

  void dictIdRLEBlockRead(int size, int rleValue) {}

  void dictIdPackedBlockRead(int size, int[] unpackedValues) {}

  /**
   * Adds to both the overall and the per-page counters, so an outputSize of 100 after 250 records
   * already sent gives 350 overall.
   */
  void batchSent(int outputSize) {
    recordsDecodedAndSentUpstream += outputSize;
    recordsDecodedInCurrentPageReader += outputSize;
  }

  void skippedRecords(long skippedRecords) {}

  void skippedRecordsBasedOnStats(long skippedRecords) {}

  void setDictSize(int dictSize) {
    this.dictSize = dictSize;
  }

  void setDictEntriesPassingFilter(int dictEntriesPassingFilter) {
    this.dictEntriesPassingFilter = dictEntriesPassingFilter;
  }

  UserException addStatusAndPrepareException(Exception ex, Field columnType, PageReader currentPageReader) {
    return getExceptionBuilder(ex, columnType, currentPageReader).build(logger);
  }

  /**
   * Protected so a subclass can add its own context before building. Entries without a value (null
   * dictionary sizes, null encoding, null page reader) are left out.
   */
  protected UserException.Builder getExceptionBuilder(Exception ex, Field columnType, PageReader currentPageReader) {

    UserException.Builder exBuilder = UserException.dataReadError(ex)
      .message("Failed to decode column %s", Describer.describe(columnType));

    exBuilder.addContext("Total records decoded and sent upstream", recordsDecodedAndSentUpstream);
    exBuilder.addContext("PLAIN encoded pages read", numPlainEncodedPagesRead);
    exBuilder.addContext("DICTIONARY encoded pages read", numDictEncodedPagesRead);

    if (dictSize != null) {
      exBuilder.addContext("Dictionary size", dictSize);
    }

    if (dictEntriesPassingFilter != null) {
      exBuilder.addContext("Dictionary size filter passing", dictEntriesPassingFilter);
    }

    if (currentPageEncoding != null) {
      exBuilder.addContext("Current page encoding", currentPageEncoding.name());
    }

    exBuilder.addContext("Total records decoded in current page and sent upstream after passing filter", recordsDecodedInCurrentPageReader);
    if (currentPageReader != null) {
      // Each state entry is rendered with String.valueOf, so null values appear as "null".
      Map<String, Object> currentPageReaderStatus = currentPageReader.getCurrentState();
      for (Map.Entry<String, Object> entry : currentPageReaderStatus.entrySet()) {
        exBuilder.addContext("Current page: " + entry.getKey(), String.valueOf(entry.getValue()));
      }
    }

    return exBuilder;
  }
}
