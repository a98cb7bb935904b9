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
import com.quarinex.parquet.reader.filter.Float4EqFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one page of a nullable float column and writes only the rows that pass the filter. Each
 * written row records in deltas how many rows were skipped before it.
 */
public class Float4EqFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4EqFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;
  private final Float4EqFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Parallel to the output vector. Slot i holds the number of rows dropped between output row i-1
   * and row i.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;

  private int totalDLCount;
  protected int dlCount;
  /**
   * Carries across blocks and pages (via set/getCurrentDelta), so skipped rows are counted even
   * when no row is written for a while.
   */
  protected int currentDelta;
  private int rleDLValue;

  /**
   * Holds the levels of the current bit-packed block. It survives between read calls so a block
   * cut off by a full batch can resume.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float4EqFilteringPageReader(Float4EqFilter filter, PageBlockIterator pageBlockIterator, NullableFloat4Vector values,
    int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
   * Returns startOutputIndex unchanged only when the page ran out without producing anything. The
   * caller takes that as the signal to drop this reader.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A block left unfinished by the previous call (dlCount > 0) is finished before the next
        // one is fetched. currentMode must therefore keep its value between calls.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
          } else {
            break; // end of page reached, exit
          }
          // mode 0 is an RLE block, mode 1 a bit-packed block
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
    }
    catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  /**
   * The decoder's return value is taken as the number of levels unpacked into unpackedDLValues.
   */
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
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Stops early when the batch is full. dlCount and the index keep the position for the next
    // call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // Only level 1 has a stored value. Other levels are nulls and do not advance the value
      // offset.
      if (dl == 1) {
        // A positive result means the value matched and gives the bytes consumed. Otherwise its
        // negation is the number of bytes to skip.
        int offsetDelta = Float4EqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Example: null, non-matching, matching gives delta 2 on the written row.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // offsetDelta is not positive here, so subtracting moves the offset forward.
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // The local offset is written back so the next block or call continues after the last value
    // read.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = Float4EqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
        }
        dlCount--;
      }
    } else {
      // skip all values, they're NULL
      currentDelta += dlCount;
      // A null run writes nothing, so it is consumed whole even when the batch is full.
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Zero once the batch holds maxEvalCount rows. This ends both loops.
   */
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
