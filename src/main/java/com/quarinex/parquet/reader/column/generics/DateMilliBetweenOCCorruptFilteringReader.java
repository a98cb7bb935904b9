/*
 * Reads batches of a nullable millisecond-date column across pages, keeping only values inside the
 * filter's range and recording, for each kept row, how many input rows were skipped before it.
 * When the column has a dictionary, the constructor evaluates the filter once per dictionary entry
 * and passes the per-entry results to the dictionary page readers, while plain pages get a reader
 * that filters each value. evalNextBatch drives one page reader at a time, handing it the running
 * skip count and reading the count back, so skips carry across page boundaries. The output vector,
 * the deltas vector and the dictionary buffers are shared with every page reader it creates.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenOCCorruptFilteringReader implements ColumnReader {
  private final DateMilliBetweenOCCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public DateMilliBetweenOCCorruptFilteringReader(DateMilliBetweenOCCorruptFilter filter, PageIterator pageIterator, NullableDateMilliVector output, int maxEvalCount,
                                    SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized to the batch limit because each output row gets one delta.
    this.deltas.allocateNew(maxEvalCount);
    if(pageIterator.isDictionaryEncoded()){
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        // Offsets into the dictionary values buffer, indexed by dictionary id, used both here and
        // by the dictionary page readers.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);


        // One byte per dictionary entry holds its filter status, so pages can look up the result
        // by id instead of evaluating the value again.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = DateMilliBetweenOCCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // Summing the statuses counts the passing entries; for example, statuses 1, 0, 1 give 2.
          dictEntriesPassingFilter = dictEntriesPassingFilter + filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Without a dictionary these stay null, and dictionaryFilterResult is never allocated.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();

      // All values are null by default. Update that as we find values that are not null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Skip counts start fresh for each batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Rows dropped using page statistics are added to the delta, so the next kept row
            // accounts for that gap.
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

        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        // read resumes from outputIndex and returns the new end; while room is left, an unchanged
        // index means the page had no blocks left.
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        if (oldOutputIndex == outputIndex) {
          // Once the page is exhausted it is released, so the next loop iteration opens the
          // following page.
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Both vectors get the same count because deltas has exactly one entry per output row.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch (Exception ex) {
      // The tracer attaches the current page reader's decoding state to the rethrown exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The reader type is chosen per page because a dictionary-encoded column can still contain
    // plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenOCCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliBetweenOCCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // Closes all resources together; the finally block nulls the fields even if closing fails.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
