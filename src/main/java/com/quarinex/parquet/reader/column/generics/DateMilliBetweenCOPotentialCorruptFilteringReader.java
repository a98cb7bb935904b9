/*
 * Reads one Parquet date-millisecond column in batches and keeps only the values that pass the
 * range filter. Kept values go into the output vector, and for each one the deltas vector records
 * how many rows were skipped just before it. For a dictionary-encoded column, the constructor
 * evaluates the filter once per dictionary entry into a one-byte-per-entry result buffer, so
 * dictionary pages can test ids instead of re-evaluating values. evalNextBatch pulls pages from
 * the page iterator, creating a dictionary or plain page reader for each, and passes the running
 * skip count from one page reader to the next.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenCOPotentialCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenCOPotentialCorruptFilteringReader implements ColumnReader {
  private final DateMilliBetweenCOPotentialCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  /**
   * Upper bound on values written per batch, enforced by the checkState in evalNextBatch; deltas
   * is sized to it.
   */
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Raw dictionary page bytes; the lookup buffer maps a dictionary id to its value's offset in
   * them. Both are null for a column without a dictionary.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  // Memory buffer to get result of filter on dictionary values
  private ArrowBuf dictionaryFilterResult;

  private PageReader currentPageReader;
  /**
   * Rows skipped since the last value written. It is reset to 0 at the start of each batch and
   * carried between page readers within a batch.
   */
  private int currentDelta;

  public DateMilliBetweenCOPotentialCorruptFilteringReader(
      DateMilliBetweenCOPotentialCorruptFilter filter,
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
    // Allocated once, because each batch writes at most maxEvalCount deltas, one per output slot.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Built from the raw dictionary bytes so later code can turn an id into a value offset
        // without scanning the dictionary.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            allocator);
        tracer.setDictSize(dictionarySize);
        // One filter result byte per dictionary entry
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Narrows the buffer's capacity to exactly one byte per entry, in case the allocator
        // handed back a larger buffer.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for(int i = 0; i < dictionarySize; i++) {
          // Each entry is evaluated exactly once here, and its status byte is stored at its id.
          // The statuses are also summed for the tracer; for example, statuses 1,0,1,1 give 3
          // passing entries.
          int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = DateMilliBetweenCOPotentialCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // Dictionary access can throw IOException, which the constructor rethrows unchecked with
        // the column named.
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
      // Zero out the validity buffer
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Every slot starts the batch as null, so a slot that is never written stays invalid.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0 ) {
        if (currentPageReader == null) {
          // Before a page is read, rows the iterator dropped using page statistics are added to
          // currentDelta, so they count toward the next kept value's delta.
          if(pageIterator.hasNextPage(0) ) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // The delta is handed to the page reader and read back afterwards, so a run of skipped
        // rows that crosses into a new page or reader keeps its count.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no values means the page is exhausted; for example, an index of 512
        // both before and after. The reader is then closed and the next page is opened on the next
        // pass of the loop.
        if(oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is rethrown with the tracer's decoding status and the current page reader
      // attached.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // The choice is made per page: dictionary pages receive the precomputed filter results, while
    // plain pages receive the filter to evaluate each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenCOPotentialCorruptFilteringDictionaryPageReader(
        pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        dictionaryFilterResult,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliBetweenCOPotentialCorruptFilteringPageReader(
        filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
    }
  }

  /**
   * Both vectors get the same count, because each output slot has exactly one delta.
   */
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
      AutoCloseables.close(
          currentPageReader,
          pageIterator,
          deltas,
          dictionaryLookupBuffer,
          dictionaryFilterResult
      );
    } finally {
      // The fields are cleared in the finally block even if closing throws, so the reader keeps no
      // references to the closed resources.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
