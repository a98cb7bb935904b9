/*
 * Reads one date-millisecond column and writes into the output vector only the values that pass a
 * range filter, alongside a deltas vector that records for each written value how many rows were
 * skipped since the previous one. When the column is dictionary encoded, the constructor tests
 * every dictionary entry once and stores a pass/fail byte per dictionary id. evalNextBatch then
 * walks pages from the page iterator, handing each page to a dictionary or plain page reader and
 * carrying the running skip count into and out of it. Rows dropped by page statistics are added to
 * that count. close releases the page iterator, the deltas vector and the dictionary side buffers.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenOOCorruptFilteringReader implements ColumnReader {

  private final DateMilliBetweenOOCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Raw dictionary bytes taken from the page iterator's dictionary decoder; null when the column
   * is not dictionary encoded.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps each dictionary id to the offset of its value in dictionaryBuffer, so page readers can
   * find any entry directly.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last written value; it is reset at the start of each batch and passed
   * back and forth with the current page reader.
   */
  private int currentDelta;
  //dictionaryFilterResult[dict_id] is 1 if the dictionary value with that id passes the filter, 0 otherwise
  private ArrowBuf dictionaryFilterResult;

  public DateMilliBetweenOOCorruptFilteringReader(DateMilliBetweenOOCorruptFilter filter, PageIterator pageIterator,
                                                  NullableDateMilliVector output, int maxEvalCount,
                                                  SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                                  ColumnDecodingTracer tracer){
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // The deltas vector is sized once for the largest batch, because each written output slot gets
    // one delta.
    this.deltas.allocateNew(maxEvalCount);

    //Compute dictionaryFilterResult
    if(pageIterator.isDictionaryEncoded()){
      try{
        BufferAllocator allocator = this.output.getAllocator();
        dictionaryBuffer = this.pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = this.pageIterator.getDictionaryPageMetadata().getValueCount();
        // Building the offset lookup first lets the loop below and later page readers reach entry
        // i without scanning the dictionary.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
                this.pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the reported capacity to exactly one byte per dictionary entry, even if the
        // allocator handed back a larger buffer.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        // Each entry gets a 0 or 1 status, so summing the statuses counts the passing entries; for
        // example, statuses 1, 0, 0, 1 give 2.
        for(int i = 0; i < dictionarySize; i++){
          int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, i, this.outputMutator);
          int filterStatus = DateMilliBetweenOOCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, this.outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e){
        // IOException from the dictionary calls is rethrown unchecked, so construction fails
        // outright.
        throw new RuntimeException("Failed to get dictionary page for column: " + this.pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    // Output position within the current batch; it never goes past maxEvalCount.
    int outputIndex = 0;
    try{
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // Clearing every validity bit marks all slots null, so only the slots a page reader writes
      // in this batch become valid.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      // Keeps filling until the batch is full or the iterator has no more pages.
      while(maxEvalCount - outputIndex > 0){
        if(currentPageReader == null){
          if(!pageIterator.hasNextPage(0)){
            break;
          }
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0L) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows skipped by statistics go into the running delta, so the next written value's
          // delta includes them; the long count is narrowed to int.
          currentDelta = (int)(currentDelta + skippedUsingStats);
          currentPageReader = newPageReader();
        }
        // The page reader continues the count from here and reports its updated value back through
        // getCurrentDelta.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read call that adds nothing is taken to mean the page is used up, so the reader is
        // closed and the next pass opens the next page.
        if(oldOutputIndex == outputIndex){
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output and deltas get the same count so that deltas[i] always describes output slot i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex){
      // Any failure is handed to the tracer with the field and the current page reader, so the
      // rethrown exception can carry decoding state.
      throw tracer.addStatusAndPrepareException(ex, this.output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader(){
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The choice is made for each page, since one column chunk can mix dictionary-encoded and
    // plain pages.
    if(pageBlockIterator.isPageDictionaryEncoded()){
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenOOCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
              dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliBetweenOOCorruptFilteringPageReader(filter, pageBlockIterator, output,
              maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int valuesRead){
    outputMutator.setValueCount(valuesRead);
    deltas.setValueCount(valuesRead);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try{
      // The current page reader is included, so a page left half-read at the end of the last batch
      // is released too.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // The fields are cleared in finally, so they are reset even when closing one of the
      // resources throws.
      this.currentPageReader = null;
      this.dictionaryLookupBuffer = null;
      this.dictionaryFilterResult = null;
    }
  }
}
