package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOO96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliBetweenOO96FilteringReader implements ColumnReader {

  private final TimeStampMilliBetweenOO96Filter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  // for dictionary-encoded data
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;

  // number of records skipped since the last value written, carried between page readers
  private int currentDelta;

  // for filters with dictionary to pre-filter the dictionary
  private ArrowBuf dictionaryFilterResult;


  public TimeStampMilliBetweenOO96FilteringReader(TimeStampMilliBetweenOO96Filter filter,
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
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Sized to the batch limit, because the page readers write one delta per output slot, up to
    // maxEvalCount.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator alloc = output.getAllocator();

        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        this.dictionaryLookupBuffer =
          DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            alloc);

        tracer.setDictSize(dictionarySize);

        // to store the filter's pass/fail result for each entry in the dictionary
        // 1 byte for each entry
        this.dictionaryFilterResult = alloc.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        int offset;
        int filterResult;
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;

        for(int i = 0; i < dictionarySize; ++i) {
          offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, i, outputMutator);

          filterResult = TimeStampMilliBetweenOO96Filter.evaluate(dictionaryBuffer, offset, this.filter.rangeStart, this.filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterResult);

          // The per-entry results are summed only to report a count to the tracer.
          dictEntriesPassingFilter += filterResult;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }
    else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }

  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      // init bits state:
      final ArrowBuf validitiesBuf = output.getValidityBuffer();
      validitiesBuf.setZero(0, validitiesBuf.capacity());

      // reset delta at the start of each new batch.
      this.currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {

        if (currentPageReader == null) {

          if (!pageIterator.hasNextPage(0)) {
            //end of column
            break;
          }

          final long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Records that page statistics skipped without decoding still count toward the next
          // written value's delta.
          this.currentDelta += skippedUsingStats;

          currentPageReader = newPageReader();
        }

        // The skip count is handed to each page reader and read back afterwards, so skips that
        // span a page boundary accumulate correctly.
        currentPageReader.setCurrentDelta(this.currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        this.currentDelta = currentPageReader.getCurrentDelta();

        // read only returns without progress when the page has no blocks left. This is because it
        // otherwise loops until output is produced or the batch is full.
        if(oldOutputIndex == outputIndex) {
          // no data added because current page is exhausted
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // check that page reader didn't read more than asked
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

    PageReader pageReader;
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      pageReader =
         new TimeStampMilliBetweenOO96FilteringDictionaryPageReader(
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
    else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      pageReader = new TimeStampMilliBetweenOO96FilteringPageReader(
        filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer
      );
    }

    return pageReader;
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    // Output and deltas get the same count, so each delta lines up with the value at the same
    // index.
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
      // Nulling the fields after closing keeps a repeated close from closing the same resources
      // again.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
