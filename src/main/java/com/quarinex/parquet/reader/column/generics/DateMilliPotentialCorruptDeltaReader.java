/*
 * Fills a date-millisecond vector one batch at a time from successive Parquet pages, with the
 * values to read chosen by a vector of deltas instead of being read in sequence. evalNextBatch
 * keeps one page reader open across calls. Before each read it hands that reader the batch limit
 * and the current delta, and afterwards it takes back the advanced delta. When a read produces no
 * new output, the page is closed and the iterator is asked, with the current delta, for the next
 * page. Any values in pages skipped on the way are subtracted from the delta. Dictionary pages
 * share a dictionary buffer and an offset lookup that the constructor builds once.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliPotentialCorruptDeltaReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Allocated from the output vector's allocator and released in close; null when the column is
   * not dictionary encoded.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Kept across batches, so a page that is only partly consumed carries on in the next
   * evalNextBatch call.
   */
  private PageReader currentPageReader;

  // current delta that points at the next value to write
  private int currentDelta;

  public DateMilliPotentialCorruptDeltaReader(PageIterator pageIterator,
                                              NullableDateMilliVector output,
                                              SimpleIntVector deltas,
                                              int maxEvalCount,
                                              Metrics.ColMetrics metrics,
                                              ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    if (this.pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = this.pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = this.pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
            dictionarySize, this.pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  /**
   * Reads a batch of data using pageReader
   *
   * @return the number of values in the batch
   */
  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {

      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing the whole validity buffer makes every slot start as null, so any slot the page
      // readers leave unwritten reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The first delta seeds the position for the first page lookup of this batch.
      currentDelta = deltas.get(outputIndex);
      // The batch produces at most one output slot per delta in the deltas vector.
      final int maxEvalCount = deltas.getValueCount();
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // begin reading new page
          if (!pageIterator.hasNextPage(currentDelta)) {
            break;
          } else {
            /*
             * Pages skipped by the iterator reduce the current delta by the number of values they held.
             */
            accountForSkippedValues();
            currentPageReader = newPageReader();
          }
        }
        // the max eval count of the page reader is set before its current delta
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);

        final int oldOutputIndex = outputIndex;
        // read returns the output index after its last written slot, so an unchanged index means
        // the page gave nothing more.
        outputIndex = currentPageReader.read(outputIndex);
        // the page reader advances the current delta while reading
        currentDelta = currentPageReader.getCurrentDelta();
        if (oldOutputIndex == outputIndex) {
          // reached end of page
          currentPageReader.close();
          // Clearing the reference makes the next loop pass fetch a new page using the delta the
          // old reader left behind.
          currentPageReader = null;
        }
        else {
          // A page reader must never write beyond the batch bound, or the vector would be sized
          // past its deltas.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // The value count is set only after all pages for this batch have written their values.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    }
    catch (Exception ex) {
      // The tracer attaches the field and the current page reader state to the exception before it
      // is rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void accountForSkippedValues() {
    final long valuesToSkip = pageIterator.skippedValues();
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger" +
      " than the amount of values to skip");
    // Example: with a current delta of 1500 and 1000 values in skipped pages, the delta becomes
    // 500, which is relative to the start of the new page.
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is checked for each page, so one column can switch between dictionary and plain
    // page readers.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliPotentialCorruptDeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
      output, deltas, metrics, tracer);
    }
    else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliPotentialCorruptDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
    }
  }

  /**
   * Can be called to update the value count of the vector and the values must have been written into the vector.
   *
   * @param outputIndex number of value written into the vector
   */
  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The current page reader, the iterator and the lookup buffer are closed together, and the
      // finally block clears the references even if closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
