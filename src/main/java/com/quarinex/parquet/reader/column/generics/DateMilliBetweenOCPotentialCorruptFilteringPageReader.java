package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCPotentialCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one plain-encoded page and writes only the date values that pass the filter into
 * consecutive output slots. For each written slot, deltas holds the number of rows skipped since
 * the previous written row.
 */
public class DateMilliBetweenOCPotentialCorruptFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(
    DateMilliBetweenOCPotentialCorruptFilteringPageReader.class);

  @SuppressWarnings("unused")
  private static ComparableBinary FOR_IMPORT = null;
  @SuppressWarnings("unused")
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenOCPotentialCorruptFilter filter;

  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;

  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  /**
   * Absolute position in the output vectors for the whole batch, not for this call, so
   * remainingToProduce bounds the batch as a whole.
   */
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels left in the current block. It survives between read calls, so a block cut
   * off by a full batch resumes where it stopped.
   */
  protected int dlCount;
  protected int currentDelta;

  /**
   * When using RLE, value of definition level. Otherwise undefined.
   */
  private int rleDLValue;

  /**
   * Last bitpacked block unpacked for the definition level data
   */
  protected final int[] unpackedDLValues = new int[8*127];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliBetweenOCPotentialCorruptFilteringPageReader(
    DateMilliBetweenOCPotentialCorruptFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableDateMilliVector values,
    int maxEvalCount,
    SimpleIntVector deltas,
    Metrics.ColMetrics colMetrics,
    ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);

    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Read the set of date milli values passing the filter.
   * @param startOutputIndex
   * @return the output index after reading.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only after the current one is used up.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // The page is exhausted. If nothing was written in this call, outputIndex comes back
            // unchanged, and the caller takes that as the end of the page.
            break;
          }

          currentMode = pageBlockIterator.readNextBlock();

          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }

          timer.count(currentMode, dlCount);
        }

        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }

        timer.endBlock(currentMode);
      }
    } catch (IOException e) {
      // Decoding errors are wrapped with the column and the output slot reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()),
        outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);

    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;

    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    @SuppressWarnings("SuspiciousNameCombination")
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // Stops at the end of the unpacked block or when the batch is full. The index and dlCount keep
    // the position for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;

      // Level 1 marks a present value. Any other level is a null, which takes no bytes in the
      // values buffer and only counts as a skipped row.
      if (dl == 1) {

        // The sign of the result gives pass or fail, and its size is the bytes the value took. A
        // result of +n writes the value and advances n bytes. A result of -n rejects it but still
        // advances n bytes.
        int offsetDelta = DateMilliBetweenOCPotentialCorruptFilter.evaluate(underlying, offset,
          start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          // The gap is stored against the row that ends it, then reset.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;

          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }

      } else {
        currentDelta++;
      }
    }

    // Writes the advanced position back so the next block or call reads the following value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    @SuppressWarnings("SuspiciousNameCombination")
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      // A run of present values, each read and filtered in turn.
      while (dlCount > 0 && remainingToProduce() > 0) {

        int offsetDelta = DateMilliBetweenOCPotentialCorruptFilter.evaluate(underlying, offset,
          start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;

          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }

        --dlCount;
      }
    } else {
      // Nulls never pass the filter, so they are only counted as skipped.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
