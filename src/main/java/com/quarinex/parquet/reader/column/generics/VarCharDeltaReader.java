/*
 * Fills a varchar vector batch by batch from a column's pages, where the deltas vector supplies
 * the batch size (its value count) and the starting skip count (its first entry). evalNextBatch
 * walks pages through the page iterator and creates a dictionary or plain page reader for each
 * page. Each reader gets the running skip count and the output position, and a reader that adds no
 * values is closed so the next page can be tried. The dictionary offset lookup built in the
 * constructor is handed to every dictionary page reader and released in close.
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

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class VarCharDeltaReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final SimpleIntVector deltas;

  private final Metrics.ColMetrics metrics;

  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Offset index into dictionaryBuffer, allocated here and closed in close(); dictionaryBuffer
   * itself is not closed by this class.
   */
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  /**
   * Records still to pass over before the next written value; it is carried from one page reader
   * to the next, so a skip can span pages.
   */
  private int currentDelta;
  public VarCharDeltaReader(PageIterator pageIterator,
                       NullableVarCharVector output,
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

    // Dictionary pages resolve ids through the lookup, so it is built before any page reader
    // exists; an IOException becomes a RuntimeException naming the column.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Each batch starts from the skip count stored for row 0.
      currentDelta = deltas.get(outputIndex);
      final int maxEvalCount = deltas.getValueCount();

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // Values the iterator passed over under this delta are reported through skippedValues
          // and subtracted before the new reader starts.
          if (!pageIterator.hasNextPage(currentDelta)) {
            break;
          } else {
            accountForSkippedValues();
          }

          currentPageReader = newPageReader();
        }

        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // No progress means this page is exhausted, so it is closed and the next pass opens
        // another; running out of pages ends the batch with fewer rows than the deltas count.
        if(oldOutputIndex == outputIndex) {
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
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  /**
   * Example: a delta of 500 with 300 values skipped leaves 200 to pass over inside the new page; a
   * skip larger than the delta fails the state check.
   */
  private void accountForSkippedValues() {
    final long valuesToSkip = pageIterator.skippedValues();
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  /**
   * A column may mix dictionary and plain pages, so the reader type is chosen per page.
   */
  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharDeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    }

    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new VarCharDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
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
    // The finally nulls the fields even when a close fails, so a later close does not pass them to
    // AutoCloseables again.
    try {
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
