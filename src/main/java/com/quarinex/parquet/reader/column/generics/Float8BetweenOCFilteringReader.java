/*
 * Reads a nullable float8 column and keeps only the values that pass a range filter, writing them
 * into the output vector and, in deltas, the number of rows skipped before each kept value. For
 * dictionary-encoded columns the constructor evaluates the filter once per dictionary entry, so
 * dictionary pages test ids instead of values. evalNextBatch fills one batch by walking pages,
 * opening a dictionary or plain page reader for each page. The running skip count moves through
 * each reader and on into the next page. A reader that stops mid-page stays open so the next batch
 * resumes it.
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
import com.quarinex.parquet.reader.filter.Float8BetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float8BetweenOCFilteringReader implements ColumnReader {

  private final Float8BetweenOCFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  /**
   * For each output slot, how many rows were skipped since the previous kept value; sized once for
   * a full batch.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Stays null when the column is not dictionary encoded, in which case dictionaryLookupBuffer and
   * dictionaryFilterResult are also null.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  /**
   * One byte per dictionary id holding that entry's filter status, so pages can filter by id
   * alone.
   */
  private ArrowBuf dictionaryFilterResult;

  public Float8BetweenOCFilteringReader(
    final Float8BetweenOCFilter filter,
    final PageIterator pageIterator,
    final NullableFloat8Vector output,
    final int maxEvalCount,
    final SimpleIntVector deltas,
    final Metrics.ColMetrics metrics,
    final ColumnDecodingTracer tracer) {

    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    this.deltas.allocateNew(maxEvalCount);

    // Dictionary lookups
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
          dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // compute whether a dictionary entry will pass the filter or not.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets capacity to exactly one byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        // Example: a 4-entry dictionary where entries 1 and 3 pass yields bytes 0,1,0,1 and a
        // passing count of 2.
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);

          int filterStatus = Float8BetweenOCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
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
      // Zero the validity buffer ...
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Skip counts restart at each batch, so the first kept value's delta counts only rows
      // skipped since this batch began.
      currentDelta = 0;
      while (((maxEvalCount - outputIndex) > 0)) {
        if (currentPageReader == null) {
          // see if we can skip pages (using stats) ..
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows skipped through page statistics are added to the delta of the next kept value.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The running skip count goes into the reader and is read back afterward, so skips that
        // cross page boundaries accumulate.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no rows means this page is exhausted; a page with no passing values
        // ends the same way, and its skipped rows stay in currentDelta.
        if (oldOutputIndex == outputIndex) {
          // page is done, move to next page ...
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // If no results are found, this will set the value count as zero too.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex) {
      //something went wrong in record processing.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
    return outputIndex;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page is checked on its own; dictionary pages test precomputed per-id results, while
    // plain pages get the filter and evaluate values directly.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8BetweenOCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult,
        output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new Float8BetweenOCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }

  private void setValueCount(final int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    // Output values and deltas always have the same count.
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The finally block nulls the fields even if closing fails, so a second close does not
      // release them again.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
