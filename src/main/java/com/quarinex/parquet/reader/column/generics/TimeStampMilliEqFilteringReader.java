/*
 * Produces batches of millisecond timestamps that pass the filter's range test, drawing from a
 * column's pages one after another. Each page gets its own page reader, dictionary-based or plain
 * depending on the page's encoding. When the column is dictionary encoded, the constructor
 * evaluates the filter once on every dictionary entry and stores one result byte per entry for the
 * dictionary page readers to consume. evalNextBatch threads the running skip count (currentDelta)
 * through successive page readers, adding rows skipped by page statistics. It returns how many
 * values were written, setting the value counts of the output and deltas vectors to match.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliEqFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliEqFilteringReader implements ColumnReader {
  private final TimeStampMilliEqFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Dictionary entries, a per-entry offset lookup and per-entry filter results; all stay null for
   * columns without dictionary encoding.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Survives across batches so a partly read page continues in the next evalNextBatch call.
   */
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public TimeStampMilliEqFilteringReader(
      TimeStampMilliEqFilter filter,
      PageIterator pageIterator,
      NullableTimeStampMilliVector output,
      int maxEvalCount,
      SimpleIntVector deltas, Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer
  ) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount =  maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized to one delta per possible output slot.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            allocator
        );

        tracer.setDictSize(dictionarySize);
        // One byte per dictionary entry; setting the capacity makes the buffer exactly
        // dictionarySize bytes long.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        // Each entry is located through the offset lookup and tested once, so dictionary pages can
        // look up a precomputed result instead of comparing every row.
        for (int i=0; i<dictionarySize; i++) {

          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = TimeStampMilliEqFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The statuses are summed, and the total is reported to the tracer.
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

    /**
     * {@inheritDoc}
     */
    @Override
    public int evalNextBatch() {
        int outputIndex = 0;

        try {
            ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Validity bits from the previous batch are cleared before new values are written.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            // Skip counts restart with each batch.
            currentDelta = 0;

            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (!pageIterator.hasNextPage(0)) {
                        break;
                    }

                    // Rows skipped by page statistics are added to the skip count, so the next
                    // emitted value's delta includes them.
                    long skippedUsingStats = pageIterator.skippedValues();
                    if (skippedUsingStats != 0) {
                        tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                    }
                    currentDelta += skippedUsingStats;
                    currentPageReader = newPageReader();
                }

                // The skip count is handed to the page reader and taken back afterwards, so skips
                // carry across page boundaries.
                currentPageReader.setCurrentDelta(currentDelta);
                final int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();

                // The page reader fills until the batch is full or its page runs out, so no
                // progress means the page is exhausted and the next page is tried.
                if (oldOutputIndex == outputIndex) {
                    // no records were read, close the current
                    // page reader and try the next one.
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }

            // Both vectors get the same count, keeping each value paired with its delta.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);

            return outputIndex;
        } catch (Exception ex) {
            // The failure is passed to the tracer together with the current page reader, whose
            // decoding state can describe where it happened.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

        // we're reading a page.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new TimeStampMilliEqFilteringDictionaryPageReader(
                    pageBlockIterator,
                    dictionaryBuffer,
                    dictionaryLookupBuffer,
                    dictionaryFilterResult,
                    output,
                    maxEvalCount,
                    deltas,
                    metrics,
                    tracer
            );
        }

        tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
        return new TimeStampMilliEqFilteringPageReader(
                filter,
                pageBlockIterator,
                output,
                maxEvalCount,
                deltas,
                metrics,
                tracer
        );
    }

  /**
   * Sets the value count on the output vector and the deltas vector alike.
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
    // The finally block drops the references even when closing one of the resources throws.
    try {
      AutoCloseables.close(
          currentPageReader,
          pageIterator,
          deltas,
          dictionaryLookupBuffer,
          dictionaryFilterResult
      );
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
