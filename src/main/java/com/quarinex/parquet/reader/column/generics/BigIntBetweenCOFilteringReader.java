package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.BigIntBetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader that applies a BigInt between filter.
 */
public class BigIntBetweenCOFilteringReader implements ColumnReader {

  private final BigIntBetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;

  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public  BigIntBetweenCOFilteringReader(BigIntBetweenCOFilter filter,
      PageIterator pageIterator,
      NullableBigIntVector output,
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
    // One delta slot per possible output row.
    this.deltas.allocateNew(maxEvalCount);

    // The filter is evaluated once per dictionary entry, so dictionary-encoded pages only look up
    // the stored result.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup( dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // One byte per dictionary entry, holding that entry's filter status.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for(int i = 0; i < dictionarySize; ++i) {
          /*
           for each entry, evaluate the filter and store the result as one byte
           */
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = BigIntBetweenCOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The status is summed, so this counts passing entries when a pass is stored as 1.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch(IOException ex) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), ex);
      }
    } else {
      // Both final-style fields must be assigned on this path; plain pages never use them.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {

    int outputIndex = 0;

    try {
      // Clear the validity buffer before writing the batch
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity bits left over from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Skip counts start fresh for every batch.
      currentDelta = 0;
      while( (maxEvalCount-outputIndex) > 0) {
        if(currentPageReader == null) {
          if(!pageIterator.hasNextPage(0)) {
            break;
          }
          // Rows of pages skipped using statistics are added to the skip count of the next written
          // row.
          final long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }


        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // No progress means the page is exhausted, so it is closed and the next page is opened. A
        // page that wrote rows is read again and closed on the following pass.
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
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Dictionary pages use the precomputed per-entry results; plain pages evaluate the filter on
    // each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {

      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BigIntBetweenCOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }

    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new BigIntBetweenCOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // Fields are nulled even if closing fails, so a second close does not close them again.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
