/*
 * Reads a 64-bit integer column page by page and keeps only the values that fall in the filter's
 * range. Each surviving value goes into the output vector, and the number of rows skipped since
 * the previous survivor goes into deltas at the same index. For a dictionary-encoded column, the
 * constructor evaluates the filter once per dictionary entry into a byte-per-entry buffer, and
 * that buffer is handed to each dictionary page reader. evalNextBatch pulls page readers from the
 * page iterator and carries the running skip count across page boundaries. It stops when the batch
 * holds maxEvalCount values or the pages run out.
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
import com.quarinex.parquet.reader.filter.BigIntBetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntBetweenCCFilteringReader implements ColumnReader {

  private final BigIntBetweenCCFilter filter;

  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Raw dictionary page bytes taken from the dictionary decoder. This is null when the column is
   * not dictionary encoded.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Offset table built over dictionaryBuffer so that a dictionary id maps to the position of its
   * value.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last emitted value. It is handed into each page reader before read and
   * fetched back afterwards, so skips that span pages still land in the next emitted value's
   * delta.
   */
  private int currentDelta;
  /**
   * One byte per dictionary id holding that entry's filter outcome. It is allocated only for
   * dictionary-encoded columns.
   */
  private ArrowBuf dictionaryFilterResult;

  public BigIntBetweenCCFilteringReader(BigIntBetweenCCFilter filter,
      PageIterator pageIterator, NullableBigIntVector output, int maxEvalCount,
      SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Each output slot gets exactly one delta, so deltas is sized to the batch maximum.
    this.deltas.allocateNew(maxEvalCount);
    if(pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
          dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the reported capacity to exactly one byte per dictionary entry, whatever size the
        // allocator actually handed back.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for(int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = BigIntBetweenCCFilter.evaluate(dictionaryBuffer, offset,
              filter.rangeStart, filter.rangeEnd, outputMutator);
          // The filter result is stored at the entry's id and also summed into the pass count
          // traced below.
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The dictionary lookup can throw IOException, which is wrapped here because the
        // constructor declares no checked exceptions.
        throw new RuntimeException("Failed to get dictionary page for column: " +
          pageIterator.getColumnDescriptor(), e);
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
      // The whole validity buffer is cleared so that slots not written in this batch read as null
      // instead of keeping bits from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta=0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // Rows the iterator drops using page statistics are added to currentDelta, so the next
          // emitted value's delta still counts them.
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta+=skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            //No more pages to filter
            break;
          }
        }
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        // read appends matches starting at outputIndex and returns the next free index. It stops
        // when the batch is full or the page has no more data.
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // If the page added nothing while the batch still had room, the page is treated as
        // exhausted and the next page is opened. A page that did produce values stays open, so the
        // next batch resumes mid-page.
        if (oldOutputIndex == outputIndex) {
          //current page reader does not find any matches
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount,
            "Read more than the maximum batch size");
        }
      }
      // The output and deltas get the same value count so they stay aligned index by index.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The current page reader is passed to the tracer so its decoding state can be attached to
      // the failure.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Dictionary pages get the precomputed per-id filter bytes. Plain pages get the filter object
    // and evaluate each value directly.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BigIntBetweenCCFilteringDictionaryPageReader(
          pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,dictionaryFilterResult,
          output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new BigIntBetweenCCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      AutoCloseables.close(currentPageReader,
          pageIterator,
          deltas,
          dictionaryLookupBuffer,
          dictionaryFilterResult);
    } finally {
      // The fields are cleared in finally so they end up null even if one of the closes throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
