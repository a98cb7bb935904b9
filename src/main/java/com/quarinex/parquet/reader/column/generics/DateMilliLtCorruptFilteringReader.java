/*
 * Reads a date-millisecond column in batches, writing only values that pass a range filter into
 * the output vector and recording in a parallel deltas vector how many rows were skipped before
 * each emitted value. When the column chunk is dictionary-encoded, the constructor runs the filter
 * once per dictionary entry and stores one status byte per entry, which the dictionary page
 * readers share. evalNextBatch pulls pages from the page iterator, builds one page reader per
 * page, and passes the running skip count into each reader and reads it back, so skips carry
 * across page boundaries, including rows skipped by page statistics. close releases the current
 * page reader, the iterator, the deltas vector and the dictionary buffers.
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
import com.quarinex.parquet.reader.filter.DateMilliLtCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliLtCorruptFilteringReader implements ColumnReader {

  private final DateMilliLtCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Dictionary values are read from this buffer; the lookup buffer built from it maps a dictionary
   * id to that value's offset.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id with that entry's filter status; the dictionary page readers
   * treat a byte of 1 as a pass.
   */
  private ArrowBuf dictionaryFilterResult;

  private PageReader currentPageReader;
  /**
   * Rows skipped since the last emitted value; this count becomes the delta stored for the next
   * value that passes.
   */
  private int currentDelta;

  public DateMilliLtCorruptFilteringReader(DateMilliLtCorruptFilter filter,
                                           PageIterator pageIterator,
                                           NullableDateMilliVector output,
                                           int maxEvalCount,
                                           SimpleIntVector deltas,
                                           Metrics.ColMetrics metrics,
                                           ColumnDecodingTracer tracer
  ) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Each batch emits at most maxEvalCount values, and each emitted value gets one delta slot.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Setting the capacity makes the buffer report exactly one byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Evaluating every dictionary entry once here lets page readers decide each row with a
        // single byte lookup instead of decoding and comparing the value.
        for(int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = DateMilliLtCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // Summing the statuses counts the passing entries, e.g. statuses 1, 0, 1 give 2.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Zeroing the validity buffer marks every slot null before the page readers fill the slots
      // of matching values.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The skip count starts from zero at the beginning of each batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // With no pages left the batch ends early and returns fewer than maxEvalCount values.
          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          final long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows skipped by page statistics count as skipped rows before the next emitted value.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The page reader adds its own skips to this count and hands it back, so the next page
        // continues from it.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // A page reader is dropped only on a call that adds nothing, so a page that yields values
        // and then runs out is closed on the following loop iteration.
        if (oldOutputIndex == outputIndex) {
          // Current page perhaps does not have any more matching values, will be a no-op
          // when the current delta is passed to the next page reader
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
      // The tracer attaches the decoding state of the current page reader to the exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is chosen per page, since a page in a dictionary-encoded chunk can still be
    // plain-encoded.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliLtCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliLtCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  /**
   * Both vectors get the same count because each emitted value has exactly one delta.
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
      // The fields are nulled in finally, so a later close passes nulls rather than objects
      // already released.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
