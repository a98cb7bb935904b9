/*
 * Reads one boolean column through a filter and produces batches that hold only the values that
 * pass, plus a delta for each value that counts the rows skipped before it. When the column has a
 * dictionary, the constructor evaluates the filter once per dictionary entry and stores the result
 * as one byte per entry, so dictionary-encoded pages can test ids by lookup instead of by value.
 * evalNextBatch pulls pages from the page iterator one at a time and hands each to a page reader
 * chosen by the page's encoding. The running delta is carried across page boundaries. close
 * releases the current page reader, the iterator, the deltas vector and the dictionary lookup and
 * result buffers.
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
import com.quarinex.parquet.reader.filter.BitGtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BitGtFilteringReader implements ColumnReader {
  private final BitGtFilter filter;
  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows passed over since the last value written; reset at the start of each batch and exchanged
   * with the page reader around every read call.
   */
  private int currentDelta;
  /**
   * One byte per dictionary id holding that entry's filter status; it stays null when the column
   * has no dictionary.
   */
  private ArrowBuf dictionaryFilterResult;

  public BitGtFilteringReader(BitGtFilter filter, PageIterator pageIterator, NullableBitVector output,
                        int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // deltas is sized so every output slot of a batch has a matching delta entry.
    deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
            pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Capacity is set to exactly dictionarySize, one byte per dictionary id, indexed by the id
        // itself.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each entry's filter status is stored at its dictionary id and also summed. For example,
        // a four-entry dictionary with two passing entries reports 2 to the tracer.
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = BitGtFilter.evaluate(valuesDecoder, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      this.dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // The whole validity buffer is cleared first, so slots left unwritten in this batch read as
      // null rather than keeping the previous batch's bits.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      // Loops until maxEvalCount values are produced or pages run out; a page reader that returns
      // without advancing outputIndex is taken as exhausted and replaced.
      while (maxEvalCount - outputIndex > 0) {
        /* Get the next page */
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          // Rows the iterator skipped using page statistics are added to the delta, so the first
          // value of the next page accounts for them.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The delta goes in and comes back out so skipped rows keep accumulating across page
        // readers within a batch.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        /* If the page is consumed, move to next page reader */
        if (oldOutputIndex == outputIndex) {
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
      // Any failure is rethrown through the tracer, which attaches the output field and the
      // current page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The reader is chosen per page: dictionary pages reuse the precomputed per-entry results,
    // while plain pages evaluate the filter on each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitGtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
          dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BitGtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  /**
   * Output and deltas get the same count, so delta i always belongs to output value i.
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
      // The dictionary buffer taken from the decoder is not in this list; only the lookup and
      // filter-result buffers are closed with the rest.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer,
          dictionaryFilterResult);
    } finally {
      // References are dropped even when closing throws, so the reader keeps no handle to released
      // resources.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
