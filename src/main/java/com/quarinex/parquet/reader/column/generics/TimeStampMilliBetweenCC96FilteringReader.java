/*
 * Evaluates a timestamp range filter over a column's pages in batches, writing matching values
 * into the output vector and, for each output row, the number of records skipped before it into
 * deltas. When the column is dictionary encoded, the constructor evaluates the filter once per
 * dictionary entry and stores one result byte per entry, which is handed to every
 * dictionary-encoded page reader. evalNextBatch pulls pages from the page iterator, builds one
 * page reader per page, and carries the skipped-record count across page boundaries and ranges
 * skipped using statistics. close releases the current page reader, the iterator, deltas and the
 * dictionary buffers.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCC96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliBetweenCC96FilteringReader implements ColumnReader {
  private final TimeStampMilliBetweenCC96Filter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  /**
   * <p>
   * Creates a new {@link TimeStampMilliBetweenCC96FilteringReader} that is able to include a logical filter
   * to be evaluated over records.
   * </p>
   *
   * @param filter not null filter
   * @param pageIterator not null pageIterator
   * @param output not null vector in output
   */
  public TimeStampMilliBetweenCC96FilteringReader(TimeStampMilliBetweenCC96Filter filter, PageIterator pageIterator, NullableTimeStampMilliVector output,
                                                  int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer){
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // At most one delta is written per output row, so maxEvalCount slots are enough.
    this.deltas.allocateNew(maxEvalCount);
    if(pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // One byte per dictionary entry, indexed by entry number, holding that entry's filter
        // result; capacity is then set to exactly dictionarySize.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          // The lookup buffer maps entry i to its byte offset inside dictionaryBuffer, so each
          // entry is evaluated in place.
          int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = TimeStampMilliBetweenCC96Filter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The status is summed as a count, so it is treated as 0 or 1; for example, statuses 1,
          // 0, 1 over three entries give 2 passing entries.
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

  /**
   * Reads the next batch, moving to a new PageReader once the
   * previous PageReader is exhausted.
   *
   * @return the number of values produced in this batch
   */
  @Override
  public int evalNextBatch(){
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears every validity bit so that no slot from the previous batch stays marked as set;
      // only rows written in this batch become valid.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Deltas are counted from the start of each batch, not carried over from the previous one.
      currentDelta = 0;
      while(maxEvalCount - outputIndex > 0){
        // get a next page if needed:
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0L) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Records skipped by page statistics are added to the delta, so the first row this
            // page outputs also counts them; for example, 5 records skipped by stats plus 2
            // rejected values before the first match give a delta of 7.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // else there is an active page:

        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;

        outputIndex = currentPageReader.read(outputIndex);

        currentDelta = currentPageReader.getCurrentDelta();

        // The loop only runs while output slots remain, so a read that adds nothing means the page
        // ran out of blocks; it is closed and the next page is tried.
        if (oldOutputIndex == outputIndex) {
          // page did not produce, so close it and retry:
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }

        // validate exit criteria:
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }
      // Output and deltas get the same value count, so row i of output pairs with delta i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The current page reader is passed along so its decoding state can be attached to the
      // exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Creates a new {@link PageReader} over the next {@link PageBlockIterator},
   * depending if that page is Dictionary encoded or not.
   *
   * @return new PageReader.
   */
  private PageReader newPageReader(){
    PageBlockIterator pb = pageIterator.getNextPageBlockIterator();
    // The choice is made per page, so one column can mix dictionary-encoded and plain pages.
    if(pb.isPageDictionaryEncoded()){
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pb.size());
      return new TimeStampMilliBetweenCC96FilteringDictionaryPageReader(pb, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else{
      tracer.newPageStarted(Encoding.PLAIN, pb.size());
      return new TimeStampMilliBetweenCC96FilteringPageReader(filter, pb, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor(){
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try{
      // The fields are cleared in finally even if closing one of the resources throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally { //cleaning state
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
