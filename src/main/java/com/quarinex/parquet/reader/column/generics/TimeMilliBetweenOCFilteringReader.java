package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Reads one time-millisecond column and emits only the rows that pass the between filter. For each
 * emitted row i, deltas[i] holds how many input rows were skipped just before it: rows that failed
 * the filter, were null, or were skipped using page statistics.
 */
public class TimeMilliBetweenOCFilteringReader implements ColumnReader {

  private final TimeMilliBetweenOCFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public TimeMilliBetweenOCFilteringReader(TimeMilliBetweenOCFilter filter,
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

    // Holds one delta per output slot, so a batch may emit at most maxEvalCount rows.
    this.deltas.allocateNew(maxEvalCount);

    // The filter is evaluated once per dictionary entry, so dictionary-encoded pages only look up
    // a stored result for each value.
    if(pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        dictionaryLookupBuffer = DictionaryUtils
          .createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // One byte per dictionary entry, indexed by dictionary id.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // The result must be 0 or 1. It is summed as a count below, and the page readers test
          // the stored byte against 1.
          int filterStatus = TimeMilliBetweenOCFilter.evaluate(
                            dictionaryBuffer,
                            offset,
                            filter.rangeStart,
                            filter.rangeEnd,
                            outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }
    else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }


  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity bits left from the previous batch, so only rows written in this batch read
      // as non-null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Each batch starts counting skipped rows from zero.
      this.currentDelta = 0;

      while ((maxEvalCount-outputIndex) > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows skipped using statistics are added to the delta of the next emitted row.
            this.currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          }
          else {
            break;
          }
        }

        // Set the current page reader's currentDelta
        currentPageReader.setCurrentDelta(this.currentDelta);
        // Remembers the index so a call that produced nothing can be detected.
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // Update currentDelta to that of the page reader's
        this.currentDelta = currentPageReader.getCurrentDelta();

        if (oldOutputIndex == outputIndex) {
          // The reader has returned without reading anything.
          // This means we should close the page reader and start anew.
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }

        // Guards against a page reader writing past the deltas and output capacity.
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more " +
                "than the maximum batch size");
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch (Exception ex) {
      // Attaches the current page reader's state to the exception. That reader may be null between
      // pages.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      // Dictionary-encoded pages reuse the per-entry results computed in the constructor. Plain
      // pages get the filter and evaluate each value.
      return new TimeMilliBetweenOCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeMilliBetweenOCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  /**
   * Both vectors get the same count so that deltas[i] stays paired with output[i].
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
      // The fields are cleared in finally, so they are cleared even if one of the closes throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    }
    finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
