package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.IntBetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Reads an int column and keeps only the rows the between filter accepts. For each kept row,
 * deltas holds how many rows were skipped just before it, counted since the previous kept row or
 * the batch start.
 */
public class IntBetweenCCFilteringReader implements ColumnReader {
  private final IntBetweenCCFilter filter;
  private final PageIterator pageIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  // map of matched dictIds
  private ArrowBuf dictionaryFilterResult;

  private PageReader currentPageReader;
  private int currentDelta;

  public IntBetweenCCFilteringReader(IntBetweenCCFilter filter,
                                     PageIterator pageIterator,
                                     NullableIntVector output,
                                     int maxEvalCount,
                                     SimpleIntVector deltas,
                                     Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // One delta slot for each possible output row, so deltas and output share indexes.
    this.deltas.allocateNew(maxEvalCount);
    if(pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        // create lookup
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // create filtering result Byte vector (0 - not passed, 1 - passed)
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // buffer() may return more than was asked for, so the capacity is pinned to exactly one
        // byte per id.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for(int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = IntBetweenCCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The stored result is 0 or 1, so this sum counts the passing entries.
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clear every validity bit so that no slot keeps a bit set from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Deltas are counted from the first row this batch reads.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0L) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows skipped by page statistics never reach a page reader, so they are added to the
            // delta of the next kept row.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break; // no more pages
          }
        }

        currentPageReader.setCurrentDelta(currentDelta);

        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // The delta is taken back before the reader may be closed. Rejected rows at the end of a
        // page then carry over to the first kept row of the next page.
        currentDelta = currentPageReader.getCurrentDelta();

        // A read that writes nothing means the page is exhausted, so it is closed and the next
        // page is opened. Otherwise the batch may still have room, so the loop runs again.
        if(oldOutputIndex != outputIndex) {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        } else {
          currentPageReader.close();
          currentPageReader = null;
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
    if(pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      // Dictionary pages share this reader's dictionary buffers and per-id filter results. Plain
      // pages get the filter and test each value.
      return new IntBetweenCCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult,
                                                           output, maxEvalCount, deltas,
                                                           metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new IntBetweenCCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }

  private void setValueCount(int outputIndex) {
    // Both counts must match because deltas[i] belongs to output row i.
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
      // dictionaryBuffer is not closed here because it comes from the dictionary decoder.
      AutoCloseables.close(
        currentPageReader,
        pageIterator,
        deltas,
        dictionaryLookupBuffer,
        dictionaryFilterResult
      );
    } finally {
      // These are cleared even if closing fails, so a later close does not release them again.
      this.currentPageReader = null;
      this.dictionaryLookupBuffer = null;
      this.dictionaryFilterResult = null;
    }
  }
}
