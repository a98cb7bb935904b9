/*
 * Fills a NullableTimeMilliVector with one batch of values from a Parquet column. It walks pages
 * from a PageIterator and hands each page to a page reader chosen by that page's encoding. The
 * deltas vector supplies the starting skip count for the batch, and its value count caps the batch
 * size; each page reader receives the same vector. A page reader that is only partly consumed
 * stays in currentPageReader and resumes on the next batch. close releases that reader, the
 * iterator and the dictionary lookup buffer.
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

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeMilliDeltaReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Dictionary values from the column's dictionary page, or null when the column is not dictionary
   * encoded; every dictionary page reader created here shares it.
   */
  private final ArrowBuf dictionaryBuffer;

  /**
   * Offset table built over dictionaryBuffer in the constructor; this reader owns it and releases
   * it in close.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Reader for the page being consumed, null between pages; it is kept across batches so a page
   * cut off by the batch limit continues where it stopped.
   */
  private PageReader currentPageReader;
  /**
   * Rows to skip before the next written value; reloaded from deltas at index 0 at the start of
   * each batch and updated by the page readers.
   */
  private int currentDelta;

  public TimeMilliDeltaReader(PageIterator pageIterator, NullableTimeMilliVector output, SimpleIntVector deltas, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // When the column has a dictionary, the lookup table is built once here and reused by every
    // dictionary-encoded page; an IOException while fetching the dictionary becomes an unchecked
    // exception naming the column.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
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
      // Clears every validity bit so slots the page readers don't write in this batch read as
      // null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = deltas.get(outputIndex);
      int maxEvalCount = deltas.getValueCount();

      while ((maxEvalCount - outputIndex > 0)) {

        if (currentPageReader == null) {
          // hasNextPage is given the pending skip count; any values the iterator reports as
          // skipped are taken off currentDelta before the new page reader starts.
          if (pageIterator.hasNextPage(currentDelta)) {
            accountForSkippedValues();
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // Limit and skip are pushed into the page reader before every read because the same reader
        // can serve several iterations and batches.
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);

        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // The page reader's leftover skip is carried forward so the next page or batch keeps
        // counting from it.
        currentDelta = currentPageReader.getCurrentDelta();

        if (oldOutputIndex == outputIndex) {
          // page is exhausted
          currentPageReader.close();
          // Clearing the reader makes the next iteration ask the iterator for another page, or end
          // the batch when none is left.
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Failures are rethrown through the tracer, which receives the output field and the current
      // page reader to build the exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Example: with currentDelta 10 and 4 values skipped by the iterator, 6 rows remain to skip
   * inside the new page; a skipped count above the delta fails the state check.
   */
  private void accountForSkippedValues() {
    final long valuesToSkip = pageIterator.skippedValues();
    Preconditions.checkState(valuesToSkip <= currentDelta,
      "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    // The reader is chosen by the page's own encoding, so a dictionary column can still contain
    // plain pages.
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeMilliDeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    }

    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new TimeMilliDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
  }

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
      // Fields are cleared in finally so they are dropped even when closing a resource throws;
      // dictionaryBuffer is not closed here.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
