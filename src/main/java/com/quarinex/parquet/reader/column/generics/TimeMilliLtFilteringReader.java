/*
 * Reads a time-millisecond Parquet column in batches and keeps only the values that pass a
 * less-than range filter, writing them contiguously into the output vector. For a
 * dictionary-encoded column the constructor evaluates the filter once per dictionary entry and
 * stores one byte per entry, which each dictionary page reader then reuses. evalNextBatch walks
 * the pages, creates a page reader for each page block, and carries the running count of skipped
 * records (currentDelta) across page boundaries, so each output row's delta can include records
 * dropped on earlier pages. Call evalNextBatch repeatedly, then call close to release the page
 * reader, the page iterator, the deltas and the dictionary buffers.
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
import com.quarinex.parquet.reader.filter.TimeMilliLtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeMilliLtFilteringReader implements ColumnReader {

  private final TimeMilliLtFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  /**
   * For each output row, the number of records skipped since the previous output row; sized to
   * maxEvalCount in the constructor.
   */
  private final SimpleIntVector deltas;

  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;

  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  /**
   * Skipped records not yet attached to an output row; reset to zero at the start of every batch.
   */
  private int currentDelta;

  // 1 byte per dictionary entry, if more efficiency is needed then we can do bitset of values that
  // pass the filter
  private ArrowBuf dictionaryFilterResult;

  public TimeMilliLtFilteringReader(TimeMilliLtFilter filter,
                                    PageIterator pageIterator,
                                    NullableTimeMilliVector output,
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

    // Sized so every output index from 0 to maxEvalCount-1 can receive a delta.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps each dictionary id to the byte offset of its value inside dictionaryBuffer, so page
        // readers can copy a value without decoding the dictionary again.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // evaluate filter over all possible dictionary values
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the capacity to exactly one byte per dictionary id, so byte i holds the filter
        // result for id i.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Example: in a four-entry dictionary where entries 0 and 2 pass, the bytes become 1,0,1,0
        // and dictEntriesPassingFilter becomes 2; page readers treat a stored 1 as passing.
        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = TimeMilliLtFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The checked IOException from dictionary access is rethrown unchecked and carries the
        // column descriptor.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // A column without dictionary encoding keeps both buffers null, and dictionaryFilterResult
      // keeps its default null; only the plain page reader is used then.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity left over from the previous batch, so that only rows written in this batch
      // are marked non-null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      // Stops when the batch holds maxEvalCount rows or when the iterator has no more pages.
      while ((maxEvalCount - outputIndex) > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Records skipped by page statistics are added to currentDelta, so the first row
            // written after them counts them in its delta.
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The delta is handed to the page reader and read back afterwards, so skip counts continue
        // across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // read is called only while the batch has room, so a call that adds no rows means the page
        // is used up; it is closed and the next page is opened. A page that filled the batch stays
        // open for the next call.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer wraps any failure together with the field and the current page reader's state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * The reader is chosen by the encoding of each page block; only dictionary pages receive the
   * shared, precomputed dictionary buffers.
   */
  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeMilliLtFilteringDictionaryPageReader(pageBlockIterator,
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
      return new TimeMilliLtFilteringPageReader(filter,
                                                pageBlockIterator,
                                                output,
                                                maxEvalCount,
                                                deltas,
                                                metrics,
                                                tracer);
    }
  }

  /**
   * Both vectors get the same count, so deltas lines up row by row with the output values.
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
      // dictionaryBuffer is not closed here; it was obtained from the page iterator's dictionary
      // decoder. The fields are nulled in the finally block even if one of the closes throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
