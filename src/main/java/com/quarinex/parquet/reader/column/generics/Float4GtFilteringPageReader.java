/*
 * Reads plain-encoded float pages and keeps only the values that pass a Float4GtFilter, writing
 * them to an output vector and recording for each kept row how many rows were skipped before it.
 * read loops over definition-level blocks from the page block iterator. For each block it reads
 * the raw value bytes straight from the PlainValuesReader buffer and writes the advanced byte
 * offset back to the decoder when it stops. Nulls and rejected values only raise the skip count,
 * and block state lives in fields so the next read call resumes where the output limit stopped it.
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
import com.quarinex.parquet.reader.filter.Float4GtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float4GtFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(Float4GtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;
  private final Float4GtFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Per output slot, the number of input rows skipped before that kept row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows skipped since the last kept row; reset to zero on every write and carried between calls
   * through the get and set methods.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float4GtFilteringPageReader(Float4GtFilter filter, PageBlockIterator pageBlockIterator,
                                     NullableFloat4Vector values, int maxEvalCount, SimpleIntVector deltas,
                                     Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
  public void setCurrentDelta(int startDelta) {
    this.currentDelta = startDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            break;
          }
        }

        // Writing is skipped when the output is full or the current block has no positions left,
        // in which case the loop fetches the next block.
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
    } catch (IOException e){
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e
      );
    }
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
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // This reader only handles plainly stored values; any other decoder type fails here with a
    // ClassCastException.
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    // The byte offset is kept in a local during the loop and stored back with setValueOffset
    // afterwards, so the decoder's position matches exactly the values consumed.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // evaluate returns the bytes consumed as a positive number when the value is kept and as a
        // negative number when it is rejected, so the offset moves by the absolute value either
        // way. A rejected value leaves outputIndex unchanged, so the next value is evaluated
        // against the same slot.
        final int offsetDelta = Float4GtFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // negative value
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run value of 1 means every position in the run has a value to read; any other run value is
    // treated as all-null and skipped without touching the value bytes.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = Float4GtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // negative value
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // The whole null run is skipped at once and adds its full length to the gap before the next
      // kept row.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Free output slots left before maxEvalCount; once it reaches zero, every loop stops and leaves
   * the rest of the block for the next read.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only definition-level state is reported, since values are read in place with no run state of
    // their own.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing releases the page block iterator only; the values and deltas vectors are left to the
    // caller.
    pageBlockIterator.close();
  }
}
