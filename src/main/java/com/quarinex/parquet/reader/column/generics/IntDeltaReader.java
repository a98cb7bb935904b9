/*
 * Fills an int vector batch by batch from a column's pages, driven by a vector of per-row delta
 * counts. evalNextBatch clears the validity bits, then repeatedly hands the current delta and the
 * batch limit to a page reader and reads from it until it stops making progress, then moves on to
 * the next page. The delta travels between this reader and each page reader, so its count carries
 * across pages. Dictionary pages get a reader that shares the column dictionary and an offset
 * lookup, both built once in the constructor. close releases the lookup together with the page
 * iterator and any open page reader.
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

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader responsible for decoding int32 column chunks.
 */
public class IntDeltaReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Page reader kept across batches, so a page only partly read in one batch continues in the
   * next; null means the next page must be opened.
   */
  private PageReader currentPageReader;
  /**
   * Running delta passed into each page reader and read back after each read, so its count carries
   * across page boundaries within a batch.
   */
  private int currentDelta;

  public IntDeltaReader(PageIterator pageIterator, NullableIntVector output, SimpleIntVector deltas, int maxEvalCount,
                        Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Lookup of value offsets within the dictionary buffer, sized by the dictionary page's
        // value count and allocated from the output vector's allocator; close releases it, while
        // dictionaryBuffer itself is not closed here.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears every validity bit first, so any slot not written during this batch reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Only the first delta is read here; from then on the page reader updates currentDelta and
      // hands it back.
      currentDelta = deltas.get(outputIndex);
      // The batch size is the number of entries in the delta vector, not the vector's capacity.
      int maxEvalCount = deltas.getValueCount();

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // hasNextPage is given the pending delta; any values it passes over are reported by
          // skippedValues and subtracted before the new page is read.
          if (pageIterator.hasNextPage(currentDelta)) {
            accountForSkippedValues();
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that advances nothing means the page has no more to give, so it is closed and the
        // next iteration opens the following page, or leaves the loop when none remain.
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
      // Any failure is rethrown through the tracer with the field and the page reader in use,
      // which may be null between pages.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void accountForSkippedValues() {
    long valuesToSkip = pageIterator.skippedValues();
    // Example: a delta of 10 with 4 values skipped leaves 6 to apply on the new page; skipping
    // more than the delta fails this check.
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page, and the tracer records it together with the block
    // iterator's size.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new IntDeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new IntDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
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
      // Nulling in finally keeps a second close from closing the page reader and lookup buffer
      // again, even if closing threw.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
