/*
 * Reads a varchar column in batches and writes only the values that pass a range filter into the
 * output vector, recording in deltas how many rows were skipped before each written value. For a
 * dictionary-encoded column the constructor evaluates the filter once per dictionary entry and
 * keeps a 1/0 byte per entry, so dictionary pages test ids instead of comparing strings.
 * evalNextBatch pulls pages from the page iterator, builds a dictionary or plain page reader for
 * each, and passes the running skip count into and out of every page reader so skips span page
 * boundaries. close releases the page reader, iterator, deltas and the buffers allocated here.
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
import com.quarinex.parquet.reader.filter.VarCharBetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * ColumnReader implementation for varchar with range (between) filtering.
 */
public class VarCharBetweenOCFilteringReader implements ColumnReader {
  private final VarCharBetweenOCFilter filter;
  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  /**
   * Holds, for each output row, the number of source rows skipped since the previous output row;
   * it is sized to maxEvalCount in the constructor.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Taken from the dictionary decoder; close does not release it, unlike the two buffers allocated
   * below.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last written value; it restarts at zero each batch and is handed to and
   * taken back from each page reader.
   */
  private int currentDelta;

  // result of all dictionary word applied with filter
  // the byte stores 1 or 0: 1 means filter passes, 0 means not
  private ArrowBuf dictionaryFilterResult;

  public VarCharBetweenOCFilteringReader(VarCharBetweenOCFilter filter,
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
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps a dictionary index to the offset of its value inside dictionaryBuffer; it comes
        // from the output's allocator and is released in close.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Trims the buffer to exactly one byte per dictionary entry, indexed by dictionary id.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int i = 0;
        int dictEntriesPassingFilter = 0;
        for (; i < dictionarySize; i ++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // evaluate yields 1 or 0, so summing counts the passing entries: a 5-entry dictionary
          // with 2 values in range gives dictEntriesPassingFilter = 2.
          int filterStatus = VarCharBetweenOCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
            filter.rangeEnd, outputMutator);
          this.dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // dictionaryFilterResult stays null here; newPageReader only hands it to dictionary page
      // readers.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // set till capacity
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Rows pruned by page statistics are added to the running delta, so the next written
            // value's delta also covers them.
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
        // The page reader adds its own skipped rows to this count and returns the result, which
        // the next page continues from.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that writes nothing means the page is used up: the reader is closed and the next
        // page is opened on the next loop pass.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count so deltas entry i pairs with output value i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Chosen per page, because a dictionary-encoded column can still contain plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharBetweenOCFilteringDictionaryPageReader(pageBlockIterator,
        this.dictionaryBuffer,
        this.dictionaryLookupBuffer,
        this.dictionaryFilterResult,
        this.output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarCharBetweenOCFilteringPageReader(filter,
        pageBlockIterator, output, maxEvalCount,
        deltas, metrics, tracer);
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
      // The fields are cleared in finally so that, even if closing throws, later calls do not
      // reach released buffers.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
