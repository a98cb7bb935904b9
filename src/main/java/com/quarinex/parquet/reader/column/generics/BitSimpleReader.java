/*
 * Fills a NullableBitVector with one batch of a boolean column, reading it page by page.
 * evalNextBatch zeroes the validity buffer. It then hands the batch to per-page readers,
 * dictionary or plain as each page requires, until maxEvalCount slots are filled or the pages run
 * out. The current page reader survives between calls, so one page can span batches. For a
 * dictionary-encoded column the constructor builds an offset lookup buffer from the dictionary
 * page, which this reader holds and closes in close.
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

import org.apache.arrow.vector.NullableBitVector;
import org.apache.parquet.format.Encoding;

public class BitSimpleReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;

  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Allocated from the output vector's allocator; null when the column has no dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Page reader still in use; null when the next page must be opened.
   */
  private PageReader currentPageReader;

  public BitSimpleReader(PageIterator pageIterator,
                         NullableBitVector output,
                         int maxEvalCount,
                         Metrics.ColMetrics metrics,
                         ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    if(pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
            dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());

        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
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
      //Keeps only 1 bit per value, overall size is batchSize/8.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Zeroing validity marks every slot null, so page readers only need to write slots that
      // carry values.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      while (maxEvalCount - outputIndex > 0) {

        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        int oldOutputIndex = outputIndex;
        // The page reader continues from the given slot and returns the next free one.
        outputIndex = currentPageReader.read(outputIndex);

        //This handles scenario where the page reader returns the same index it was given
        if (oldOutputIndex == outputIndex) {
          // A page that ends mid-batch at slot 700 first returns 700, then returns 700 again on
          // the next pass, which closes it and opens the next page.
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // The count includes trailing null slots, up to the last slot reached.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch(Exception ex) {
      // The tracer attaches its state and the current page reader to the exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex){
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // The encoding is chosen per page from the block iterator, not once for the whole column.
    if(pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitSimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
          output, maxEvalCount, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BitSimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Closes the page reader, page iterator and lookup buffer together; the finally block clears
      // both references even when a close throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
