/*
 * Filters a dictionary- or plain-encoded date-milli column, keeping rows equal to the filter's
 * date and correcting values that may be corrupt. The constructor runs first: for dictionary
 * columns it builds an id-to-offset lookup and one pass/fail byte per dictionary entry. Each
 * evalNextBatch call then pulls pages from pageIterator and builds a page reader for each page. It
 * hands each reader the running skip count and takes the updated count back, until maxEvalCount
 * rows are written or the pages run out. A page reader that is only partly read stays open into
 * the next batch, and close releases it along with the lookup and result buffers.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliEqPotentialCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader that fills batches of at most maxEvalCount rows equal to the filter's date, reading
 * dates that may be corrupt with the potential-corrupt correction. It picks a dictionary or plain
 * page reader per page and carries the skipped-row count from one page to the next.
 */
public class DateMilliEqPotentialCorruptFilteringReader implements ColumnReader {

  /**
   * Only rangeStart and rangeEnd are read from it. Plain pages get the filter itself, while
   * dictionary pages get the precomputed results.
   */
  private final DateMilliEqPotentialCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  /**
   * Shared with every page reader. Slot i holds the number of source rows skipped before output
   * row i.
   */
  private final SimpleIntVector deltas;
  /**
   * Batch size bound. It also sizes deltas and is passed to each page reader as its exclusive
   * upper output index.
   */
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Raw dictionary values taken from the iterator's decoder. It is null for columns that are not
   * dictionary-encoded, and close does not release it.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Offset of each dictionary id's value inside dictionaryBuffer. It is allocated here and
   * released in close.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Kept across batches, so a page that filled the previous batch resumes where it stopped instead
   * of being reread.
   */
  private PageReader currentPageReader;
  private int currentDelta;
  /**
   * One byte per dictionary entry, computed once in the constructor and read by every dictionary
   * page reader.
   */
  private ArrowBuf dictionaryFilterResult;

  public DateMilliEqPotentialCorruptFilteringReader(
      DateMilliEqPotentialCorruptFilter filter,
      PageIterator pageIterator,
      NullableDateMilliVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // One delta slot for each possible output row.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        // The entry count from the page metadata bounds both the result buffer and the evaluation
        // loop.
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets capacity to exactly one byte per dictionary entry, since the allocator may hand
        // back a larger buffer.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Evaluate the filter once per dictionary entry; pages reuse the per-entry result.
        for (int i = 0; i < dictionarySize; i++) {
          // Uses the potential-corrupt offset lookup, which matches the evaluate call below that
          // reads the entry.
          final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = DateMilliEqPotentialCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          // One result byte per entry index, so dictionary pages look the result up instead of
          // evaluating again. The sum treats a status of 1 as pass and 0 as fail.
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The constructor declares no checked exception, so a failure to read the dictionary page
        // is rethrown unchecked.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clear every validity bit so any slot not written in this batch reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Deltas are relative to the batch start: the first written row counts the rows skipped
      // since this batch began.
      currentDelta = 0;
      // Runs until the batch is full. The only other exit is the break when no page remains, which
      // leaves a partly filled batch.
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Count of rows this page advance dropped by statistics. Zero is not traced but is
            // still added, with no effect.
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows dropped by page statistics never reach a page reader, so they are added to the
            // delta of the next written row.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The reader needs the carried count so that its first written row includes skips from
        // earlier pages and statistics.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        // read returns the index after the last row it wrote, starting from the index passed in.
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // No progress means the page is exhausted. Its trailing skip count is already in
        // currentDelta and carries into the next page. For example, with maxEvalCount 4000, a page
        // that yields 2500 rows is read again. When it returns 2500 a second time it is closed,
        // and the next page fills the remaining 1500.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // A page reader that overran the batch would leave deltas and the output out of step
          // with maxEvalCount, so this fails the batch.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count, so row i of the output and slot i of deltas describe the
      // same row.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex) {
      // Wraps any failure together with the current page reader's decoding state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
    return outputIndex;
  }

  /**
   * The choice is made per page, because the code allows dictionary and plain pages in the same
   * column chunk. Only the dictionary branch uses the buffers built in the constructor.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliEqPotentialCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new DateMilliEqPotentialCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are cleared in finally, even when one of the closes throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
