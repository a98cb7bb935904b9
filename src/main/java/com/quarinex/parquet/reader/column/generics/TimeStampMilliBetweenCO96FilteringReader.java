package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCO96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliBetweenCO96FilteringReader implements ColumnReader {


  /* Configuration */
  private final TimeStampMilliBetweenCO96Filter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /* Dictionary */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;

  private int currentDelta;

  /* One byte per dictionary entry: 1 if the entry passes the filter, 0 otherwise. */
  private ArrowBuf dictionaryFilterResult;

  public TimeStampMilliBetweenCO96FilteringReader(TimeStampMilliBetweenCO96Filter filter,
                                                  PageIterator pageIterator,
                                                  NullableTimeStampMilliVector output,
                                                  int maxEvalCount,
                                                  SimpleIntVector deltas,
                                                  Metrics.ColMetrics metrics,
                                                  ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas=deltas;
    this.metrics=metrics;
    this.tracer = tracer;
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer =
          DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        int offset;
        BooleanValuesReader valuesDecoder = null;
        /* Check every value against the filter and store the result in a buffer */
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = TimeStampMilliBetweenCO96Filter.evaluate(dictionaryBuffer,
            offset,
            filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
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
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      this.currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {

        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          long skippedUsingStats = pageIterator.skippedValues();
          if(skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          this.currentDelta = (int) (this.currentDelta + skippedUsingStats);
          // Time to go to next page
          currentPageReader = newPageReader();
        }

        currentPageReader.setCurrentDelta(this.currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        this.currentDelta = currentPageReader.getCurrentDelta();
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex){
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
    return outputIndex;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator;
    pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliBetweenCO96FilteringDictionaryPageReader(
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
      return new TimeStampMilliBetweenCO96FilteringPageReader(
        filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    this.outputMutator.setValueCount(outputIndex);
    this.deltas.setValueCount(outputIndex);

  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
