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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Fills one batch per evalNextBatch call. The deltas vector sets both how many rows are produced
 * (one per entry) and which ones. A page reader that has not finished its page is kept for the
 * next batch.
 */
public class TimeStampMilliDeltaReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  private int currentDelta;

  public TimeStampMilliDeltaReader(
    PageIterator pageIterator,
    NullableTimeStampMilliVector output,
    SimpleIntVector deltas,
    int maxEvalCount,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer
    ){
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Built once per column and handed to every dictionary-encoded page. It is allocated from
        // the output vector's allocator and released in close.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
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
      // Clear the validity buffer.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Every row starts null. Rows for null levels are passed without touching validity, so this
      // clearing is what marks them null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Only the first delta is read here. Later ones come back from the page reader, so one skip
      // can span several pages.
      currentDelta = deltas.get(outputIndex);

      int maxEvalCount = deltas.getValueCount();

      while ((maxEvalCount - outputIndex) > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(currentDelta) ) {
            // Must run before the new reader takes currentDelta, so pages passed over by the
            // iterator are not skipped twice. For example, a delta of 1500 with 1000 values passed
            // over leaves 500 to skip in the new page.
            accountForSkippedValues();
            this.currentPageReader = newPageReader();
          } else {
            // No more pages: what we asked to read is not here. So break out.
            break;
          }
        }

        // Set on every pass, because a reader kept from the previous batch still holds that
        // batch's limit.
        currentPageReader.setMaxEvalCount( maxEvalCount );
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // An unchanged index means the page has no more blocks, so the next pass opens another
        // page. A page that produced rows and then ran out is closed on the following pass.
        if (oldOutputIndex == outputIndex) {
          // no more values to read in page, close.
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

  private void accountForSkippedValues() {
    final long valuesToSkip = pageIterator.skippedValues();
    // Pages passed over must lie wholly inside the current delta, otherwise selected rows would be
    // lost.
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta -= valuesToSkip;
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliDeltaDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilliDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
    }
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
    try{
      // The fields are cleared even when closing fails, so a later close does not release them
      // again. dictionaryBuffer is not closed by this class.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    }finally{
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
