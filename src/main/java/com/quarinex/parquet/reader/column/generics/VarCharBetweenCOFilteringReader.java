package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarCharBetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Produces filtered VarChar batches. It picks a dictionary or plain page reader for each page and
 * carries the skipped-row count across page boundaries.
 */
public class VarCharBetweenCOFilteringReader implements ColumnReader {
  private final VarCharBetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public VarCharBetweenCOFilteringReader(VarCharBetweenCOFilter filter,
                                         PageIterator pageIterator,
                                         NullableVarCharVector output,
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
    // Sized to the batch limit, because page readers set one delta per written row, up to
    // maxEvalCount.
    this.deltas.allocateNew(maxEvalCount);

    if (this.pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = this.pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = this.pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // Holds one result byte per dictionary entry, so the filter runs once per entry instead of
        // once per row.
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Capacity is set to exactly one byte per entry.
        this.dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        int offset;
        int filterStatus;
        for (int i = 0; i < dictionarySize; i++) {

          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          filterStatus = VarCharBetweenCOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // Each status is added to the count, so a passing entry must yield 1 and a failing entry
          // 0.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + this.pageIterator.getColumnDescriptor(), e);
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
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // Validity is cleared for every batch, so slots no filter writes read as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (this.currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Values skipped through page statistics count toward the delta of the next written
            // row.
            currentDelta += skippedUsingStats;
            this.currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The delta goes into the page reader and comes back out, so skips that span pages add up.
        this.currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = this.currentPageReader.read(outputIndex);
        currentDelta = this.currentPageReader.getCurrentDelta();
        // A read returns early only when the page is exhausted. No progress therefore means the
        // page is done and can be closed.
        if (oldOutputIndex == outputIndex) {
          this.currentPageReader.close();
          this.currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // The output and deltas vectors always get the same value count, one delta per written row.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, this.output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = this.pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharBetweenCOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
          dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarCharBetweenCOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    this.outputMutator.setValueCount(outputIndex);
    this.deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      AutoCloseables.close(this.currentPageReader, this.pageIterator, this.deltas, this.dictionaryLookupBuffer, this.dictionaryFilterResult);
    } finally {
      // These fields are nulled even when a close throws.
      this.currentPageReader = null;
      this.dictionaryLookupBuffer = null;
      this.dictionaryFilterResult = null;
    }
  }
}
