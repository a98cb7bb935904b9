/*
 * Produces batches of a VarChar column, keeping only the values that satisfy the greater-or-equal
 * filter. It also records, for each kept row, how many input records were skipped before it. For
 * dictionary-encoded columns, the constructor evaluates the filter once per dictionary entry and
 * keeps a 0/1 byte per entry for the dictionary page readers to look up. evalNextBatch walks
 * pages, choosing a dictionary or plain page reader for each page. It passes the running skip
 * count into each reader and reads it back afterwards, so skips carry across page boundaries.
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
import com.quarinex.parquet.reader.filter.VarCharGteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class VarCharGteFilteringReader implements ColumnReader {
  private final VarCharGteFilter filter;
  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Dictionary values, their per-entry offset lookup, and the per-entry filter result are all null
   * for columns that are not dictionary encoded.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public VarCharGteFilteringReader(
    final VarCharGteFilter filter,
    final PageIterator pageIterator,
    final NullableVarCharVector output,
    final int maxEvalCount,
    final SimpleIntVector deltas,
    final Metrics.ColMetrics metrics,
    final ColumnDecodingTracer tracer
  ) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Sized to the batch limit because every kept row gets one delta entry.
    deltas.allocateNew(maxEvalCount);
    //Check if vector is dictionary encoded
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils
          .createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        //Create a byte buffer indexed by dictionary index, carrying information after comparing to filter
        //1 - value satisfies the predicate
        //0 - does not satisfy
        tracer.setDictSize(dictionarySize);
        // One byte per dictionary entry, so a dictionary index maps directly to its filter result.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int filterStatus;
        int offset;
        int dictEntriesPassingFilter = 0;
        // Each dictionary value is compared once here, so the page readers can filter dictionary
        // pages by index lookup without comparing strings.
        for (int i = 0; i < dictionarySize; i++) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          filterStatus = VarCharGteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // Summing works because each stored status is 0 or 1, giving the number of entries that
          // pass.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try{
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity bits left from the previous batch before new rows are written.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Skip counts restart with each batch, because deltas are relative to the start of the
      // batch.
      currentDelta = 0;
      while((maxEvalCount - outputIndex) > 0){
        if(currentPageReader == null){
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Records skipped using page statistics are folded into the delta of the next row that
            // is kept.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // The reader continues counting from the current skip total, and the updated total is read
        // back afterwards.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // No progress while slots remain means the page has no more blocks. The reader is closed
        // and the next page is tried, and the skip count carries over.
        if(oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");

      }
      // Both vectors get the same count, because each kept row has exactly one delta.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    }catch(Exception ex){
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Chosen per page, so a column can hold both dictionary-encoded and plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharGteFilteringDictionaryPageReader(pageBlockIterator, this.dictionaryBuffer,
        dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarCharGteFilteringPageReader(this.filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // The finally block clears the references even if closing one of the resources throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
