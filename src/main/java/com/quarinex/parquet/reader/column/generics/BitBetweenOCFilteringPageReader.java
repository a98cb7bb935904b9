/*
 * Reads one page's bit column and writes only rows that pass a BitBetweenOCFilter, evaluating each
 * non-null value as it is decoded. read loads definition-level blocks from the page block
 * iterator, then writeFromRLE or writeFromPacked walks the levels. Null rows are skipped, and each
 * non-null value is handed to BitBetweenOCFilter.evaluate along with a local read offset into the
 * boolean values decoder. That offset is written back to the decoder after each block pass, and
 * the level cursors are kept in fields, so a later read resumes exactly where the last stopped.
 * For every written row, deltas receives the number of input rows skipped before it.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.BitBetweenOCFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PageReader that computes predicate for bits during the read.
 */
public class BitBetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BitBetweenOCFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;

  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;

  private final BitBetweenOCFilter filter;
  private final ColumnDecodingTracer tracer;

  /**
   * Upper bound on outputIndex; rows rejected by the filter do not count toward it.
   */
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Indexed by output position, each entry holds the count of input rows skipped just before that
   * output row.
   */
  protected final SimpleIntVector deltas;

  //
  // Current state
  //

  // the absolute current row index
  protected int outputIndex;
  // The current mode (RLE, PACKED)
  private int currentMode;
  /**
   * Size of the current definition-level block; getCurrentState reports it.
   */
  private int totalDLCount;
  // The current number of values left to be read when not materialized, 0 means we have to read a new block.
  protected int dlCount;
  // the number of records received since the last non-false record
  protected int currentDelta;
  // The current value
  private int rleDLValue;
  // Avoid the need of reallocation.
  protected final int[] unpackedDLValues = new int[1016];

  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BitBetweenOCFilteringPageReader(BitBetweenOCFilter filter, PageBlockIterator pageBlockIterator, NullableBitVector values,
                                         int maxEvalCount,
                                         final SimpleIntVector deltas,
                                         Metrics.ColMetrics colMetrics,
                                         ColumnDecodingTracer tracer
  ) {
    super();
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;

    this.values = values;
    this.valuesMutator = this.values.getMutator();
    timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // A call can end with a block only partly consumed; dlCount and the unpacked index carry the
      // position to the next call.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock() == false) {
            break;
          }

          // Switch the mode of operation if necessary.
          currentMode = pageBlockIterator.readNextBlock();

          switch (currentMode) {
          case RLEBPDecoder.MODE_RLE:
            readFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            readFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }

          timer.count(currentMode, dlCount);
        }

        // canWrite guards against a zero-length block or no output room; the loop then re-checks
        // and either loads a block or exits.
        if (canWrite()) {
          switch (currentMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);

      }

      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it filled; that number bounds the walk in writeFromPacked.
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
    final BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();

    // Both filter bounds are read once per block pass and passed to evaluate for every value.
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    valuesDecoder.getUnderlying();

    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    // The offset is kept in a local variable during the loop and stored back through
    // setValueOffset afterwards, so the decoder sees one update per pass.
    int currentValuesReaderOffset = valuesDecoder.getOffset();

    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;

      //Filter part

      dlCount--;
      if (dl == 1) {
        // A positive result means the row passed and was written at outputIndex, and it is also
        // how far to advance the read offset. A zero or negative result means the row failed, and
        // its magnitude is how far to advance.
        final int offsetDelta =
          BitBetweenOCFilter.evaluate(valuesDecoder, currentValuesReaderOffset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          this.deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          currentValuesReaderOffset += offsetDelta;
          currentDelta = 0;
        } else {
          // Subtracting a negative delta moves the offset forward, so rejected values are still
          // consumed from the stream.
          currentValuesReaderOffset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }

    }

    // Saves the read position so the next block or the next read call continues after the last
    // consumed value.
    valuesDecoder.setValueOffset(currentValuesReaderOffset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    valuesDecoder.getUnderlying();

    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int currentValuesReaderOffset = valuesDecoder.getOffset();

    // In a run of non-nulls, each row consumes one value and is filtered the same way as in packed
    // mode.
    if (rleDLValue == 1) {  // not null, evaluate the filter
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta =
          BitBetweenOCFilter.evaluate(valuesDecoder, currentValuesReaderOffset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          this.deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          currentValuesReaderOffset += offsetDelta;
          currentDelta = 0;
        } else {
          currentValuesReaderOffset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else { //is null, don't emit anything
      // A null run consumes no values, so the offset is left unchanged and only the skip count
      // grows.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(currentValuesReaderOffset);
  }

  protected int remainingToProduce() {
    // Counts output room only, so reading stops once maxEvalCount rows have passed.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only the definition-level cursor, with bit width 1, because level values are 0 or 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing the reader closes the page block iterator.
    pageBlockIterator.close();
  }
}
