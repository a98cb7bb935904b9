/*
 * Decodes one plain-encoded page of a nullable timestamp column and writes only the rows whose
 * values pass a between-range filter into the millisecond timestamp output vector. Definition
 * levels arrive in blocks, each either a single RLE run or an array of bit-packed levels. read
 * fetches a block, and the matching write method walks it, evaluating present values at the values
 * decoder's byte offset. For each written row, deltas records how many rows were rejected or null
 * since the previous written row. That running count is carried across pages by the column reader
 * through the currentDelta accessors.
 */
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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOC96Filter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliBetweenOC96FilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliBetweenOC96FilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;

  private final TimeStampMilliBetweenOC96Filter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;

  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  /**
   * Next slot to fill in the output and deltas vectors; reset to the caller's start index on every
   * read call.
   */
  protected int outputIndex;
  /**
   * Encoding of the current definition-level block; it stays set while the block is consumed over
   * several calls so writing resumes on the right path.
   */
  private int currentMode;
  private int totalDLCount;
  /**
   * Levels of the current block not yet consumed; zero means a new block must be fetched before
   * any writing.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last written row; it survives between read calls and pages, so a gap
   * that spans a page boundary is still counted in full.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Holds the levels of one bit-packed block; only the first unpackedDLValuesSize entries are
   * valid.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;


  public TimeStampMilliBetweenOC96FilteringPageReader(
      TimeStampMilliBetweenOC96Filter filter,
      PageBlockIterator pageBlockIterator,
      NullableTimeStampMilliVector values,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics colMetrics,
      ColumnDecodingTracer tracer) {
    super();
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  public void setCurrentDelta (int currentDelta) {
    this.currentDelta=currentDelta;
  }

  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is fetched only after the previous one is fully consumed; a partly
        // used block is resumed on the next call with its counters intact.
        if(dlCount == 0) {
            if (pageBlockIterator.hasNextBlock()) {
              currentMode = pageBlockIterator.readNextBlock();
            } else {
              break;
            }
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: {
              readFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: {
              readFromPacked();
              break;
            }
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }

          timer.count(currentMode, dlCount);
        }
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: {
              writeFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: {
              writeFromPacked();
              break;
            }
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }

        timer.endBlock(currentMode);
      }

      return outputIndex;
    } catch (IOException e) {
      // Decoding failures surface unchecked, naming the column and the output index where decoding
      // stopped.
      throw new RuntimeException(
          String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
      final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
      // The whole block is unpacked up front; unpackedDLValuesIndex then walks it, possibly across
      // several write calls.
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

  /**
   * Level 1 marks a present value, read from the plain buffer at offset; any other level is a null
   * row and only widens the gap. evaluate returns a positive byte count when the value passed and
   * was written at outputIndex, otherwise a non-positive count whose negation steps past the
   * rejected value. Example: levels [1,0,1] with the first value rejected and the third passing
   * give one written row with delta 2.
   */
  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // Stops when the block is drained or the output is full; in the latter case the remaining
    // levels wait for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if(dl == 1) {
        final int offsetDelta = TimeStampMilliBetweenOC96Filter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if(offsetDelta > 0) {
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
    // Saving the advanced offset keeps the values decoder aligned with the levels already
    // consumed, so the next block or call reads the right value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * A run of level 1 means every row in it has a value to evaluate; any other run value means
   * every row is null, so the whole run joins the gap at once without touching the values buffer.
   */
  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if(rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = TimeStampMilliBetweenOC96Filter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Free output slots; zero once the batch reaches maxEvalCount.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level decoding position as a map: mode, total and remaining counts,
    // run value and unpacked levels.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  final public void close() throws Exception {
    pageBlockIterator.close();
  }
}
