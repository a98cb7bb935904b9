/*
 * Reads a boolean column in batches of at most maxEvalCount values and keeps only the values that
 * pass a range filter. For each emitted value it records in deltas how many rows were skipped
 * since the previous emitted value. For dictionary-encoded columns, the constructor evaluates the
 * filter once per dictionary entry and stores the results in a byte-per-entry buffer, so page
 * readers only need a lookup. evalNextBatch pulls pages from the page iterator and builds a
 * dictionary or plain page reader for each one. It carries the skip count across page boundaries
 * through currentDelta. close releases the page reader, the iterator, deltas and the buffers this
 * reader allocated.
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
import com.quarinex.parquet.reader.filter.BitBetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Outer column reader, aggregating inner page readers
 */
public class BitBetweenOCFilteringReader implements ColumnReader {

  private final BitBetweenOCFilter filter;
  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  /**
   * For each output index, the number of rows skipped since the previous emitted value, including
   * rows skipped using page statistics.
   */
  private final SimpleIntVector deltas;
  /**
   * Upper bound on values produced per batch; deltas is sized to it in the constructor.
   */
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  // dictionary encoding context
  private final ArrowBuf dictionaryBuffer; // dictionary values
  /**
   * Allocated here and released in close; stays null when the column is not dictionary encoded.
   */
  private ArrowBuf dictionaryLookupBuffer; // dict index -> offset of the value in dictionaryBuffer
  private PageReader currentPageReader;
  /**
   * Running count of skipped rows, handed to each page reader before read and taken back
   * afterwards.
   */
  private int currentDelta;

  /**
   * Indexed by dictionary id and owned by this reader, which releases it in close.
   */
  private ArrowBuf dictionaryFilterResult; // 1/0 for each dict entry, bit decode already done

  public BitBetweenOCFilteringReader(final BitBetweenOCFilter filter,
      final PageIterator pageIterator,
      final NullableBitVector output,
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
    // Sizing deltas to the batch bound lets page readers set any index below maxEvalCount.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // evaluate filter on dict and prepare
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Pins the capacity to exactly one byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // Each status is 0 or 1, so summing them counts the passing entries; statuses 1,0,1,1
          // give 3.
          final int filterStatus = BitBetweenOCFilter.evaluate(valuesDecoder, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        // The constructor cannot throw IOException, so the failure is rethrown unchecked with the
        // column named.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    // Fill output values
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Every batch starts with all validity bits cleared, before any page reader writes into the
      // output.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Delta counting restarts at every batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // With no page left, the batch ends early and returns fewer than maxEvalCount values.
          if (!pageIterator.hasNextPage(0)) {
            break;
          } else {
            // Rows skipped through statistics before this page are added to the delta of the next
            // emitted value.
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          }
        }
        // The page reader continues the running delta, and the updated value is read back so it
        // carries into the next page.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // read returns its start index only when the page has no blocks left, so that page is
        // closed. A page that produced values is kept, because the batch may have filled before
        // the page ended.
        if (oldOutputIndex == outputIndex ) {
          // current page is exausted, create a new one
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Output and deltas get the same value count, so deltas.get(i) belongs to output value i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch(Exception ex) {
      // The failure is enriched with the tracer's status and the current page reader's state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * The reader is chosen by each page's own encoding. Dictionary pages get the precomputed
   * per-entry results, and plain pages get the filter to evaluate value by value.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitBetweenOCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BitBetweenOCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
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
      // The fields are cleared even if closing one of the resources throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
