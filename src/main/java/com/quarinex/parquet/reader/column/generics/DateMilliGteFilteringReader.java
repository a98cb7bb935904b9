/*
 * Reads a date-millisecond column page by page and keeps only the values the greater-or-equal
 * filter accepts, packing them densely into the output vector while deltas records how many rows
 * were skipped before each kept value. When the column has a dictionary, the constructor evaluates
 * the filter once per dictionary entry and stores one pass byte per entry, so dictionary pages
 * look up ids instead of testing values again. evalNextBatch drives one page reader at a time,
 * giving it the running skip count and taking back the updated count, and moves to the next page
 * when the current one yields nothing. The page readers share the output, deltas and dictionary
 * buffers held here.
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
import com.quarinex.parquet.reader.filter.DateMilliGteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliGteFilteringReader implements ColumnReader {
  private final DateMilliGteFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  /**
   * Parallel to output: entry i holds the number of rows skipped between the previous kept value
   * (or the batch start) and output value i.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Null when the column is not dictionary encoded; in that case only the plain page reader is
   * ever created.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  /**
   * Rows skipped since the last kept value in this batch; it is carried across pages and includes
   * rows skipped through page statistics.
   */
  private int currentDelta;
  /**
   * One byte per dictionary id; page readers compare it with 1 to decide whether that id's value
   * passes.
   */
  private ArrowBuf dictionaryFilterResult;

  public DateMilliGteFilteringReader(DateMilliGteFilter filter, PageIterator pageIterator,
                                       NullableDateMilliVector output, int maxEvalCount,
                                       SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    super();
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized for a full batch, since each call keeps at most maxEvalCount values.
    deltas.allocateNew(maxEvalCount);

    //attempt to see if this column is dictionary encoded
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();

        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);
        //one byte per dictionary entry holding the filtering result
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the capacity to exactly one byte per entry, because the allocator may round the
        // requested size up.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // Each distinct value is tested once; for example, with 4 entries of which 3 pass, the
          // buffer holds three 1 bytes and one 0, and the tracer receives 3.
          int filterStatus = DateMilliGteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, this.outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        // The constructor declares no checked exceptions, so a dictionary read failure is rethrown
        // unchecked with the column named.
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
      // Clears validity over the whole buffer so that slots past this batch's count keep no
      // validity from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // reset delta at the beginning of new eval
      currentDelta = 0;
      // Ends when the output is full or no page is left.
      while(maxEvalCount - outputIndex > 0){
        if(currentPageReader == null){
          if(pageIterator.hasNextPage(0)) {

            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows in pages skipped through statistics count as skipped rows, so they are added to
            // the delta of the next kept value.
            currentDelta = (int) (currentDelta + skippedUsingStats);

            currentPageReader = newPageReader();
          }else{
            break;
          }
        }

        // The page reader continues counting from the delta built so far, including rows skipped
        // in earlier pages of this batch.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        //get current delta
        currentDelta = currentPageReader.getCurrentDelta();
        // A page that adds no values is finished; one that added some stays open, because the
        // batch may have filled mid-page, and it is closed on a later call that returns nothing.
        if(oldOutputIndex == outputIndex){
          // page hadn't contributed any values, release the page
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer attaches the column field and the current page reader's state to any failure.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    //with the new implementation, always assume the page has the correct metadata
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliGteFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
              dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliGteFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
  public void close() throws Exception{
    try {
      // Fields are set to null even when closing throws, so nothing is closed twice.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer,  dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }

}
