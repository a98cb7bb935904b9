package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.IntBetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Top level column reader
 */
public class IntBetweenCOFilteringReader implements ColumnReader {

  private final IntBetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public IntBetweenCOFilteringReader(IntBetweenCOFilter filter,
                                     PageIterator pageIterator, NullableIntVector output, int maxEvalCount, SimpleIntVector deltas,
                                     Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // There is one delta per output row, so a batch needs at most maxEvalCount entries.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(this.dictionaryBuffer, dictionarySize, this.pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // The filter runs once per dictionary entry here, with one byte of result per entry
        // indexed by dictionary id. Dictionary-encoded pages can then look results up instead of
        // evaluating each value again.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, i, this.outputMutator);
          int filterStatus = IntBetweenCOFilter.evaluate(this.dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, this.outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // This sum is used only for tracing, where it is reported as the number of entries
          // passing the filter.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Without a dictionary, these buffers stay null and dictionaryFilterResult is never
      // allocated.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0; // Currently output index coincides with how many output we record
    try {
      // The validity buffer is cleared every batch so bits from the previous batch cannot survive
      // in rows that are not written this time.
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // If output not filled, read pages and fill output
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        // Create a page reader if current page reader is done
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if(skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows in pages skipped by statistics count as skipped, so the next output row's delta
            // includes them.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The page reader continues the running skip count and hands it back after read().
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // read() only stops early when its page has no more blocks, so an unchanged index means
        // the page is done. A page that still has rows when the batch fills stays open for the
        // next batch.
        if (oldOutputIndex == outputIndex) { // Nothing new read, page Exhausted
          // Close current page reader
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // read() is bounded by remainingToProduce, so this only fails if a page reader overruns
          // maxEvalCount.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output and deltas get the same count because there is one delta per produced row.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    // Read a page block
    PageBlockIterator pageBlockIterator = this.pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new IntBetweenCOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
        dictionaryLookupBuffer, dictionaryFilterResult, this.output, maxEvalCount,
        deltas, metrics, tracer);
    }
    else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new IntBetweenCOFilteringPageReader(this.filter, pageBlockIterator,
        this.output, maxEvalCount, deltas, metrics, tracer);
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
      AutoCloseables.close(currentPageReader, pageIterator, deltas,
        dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
