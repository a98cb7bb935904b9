/*
 * Fills an Arrow vector from one Parquet page by walking its definition-level runs in order. Each
 * run is either RLE, with one level repeated, or bit-packed, with its levels unpacked into an
 * array. A level of 1 reads the next value from the values decoder and writes it at the current
 * output index. A level of 0 only advances the index. Run state (mode, levels left, unpacked index
 * map) survives between read calls, so a run longer than the batch continues in the next one. read
 * returns the new output index, and a return equal to its start means the page has nothing left.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.BaseValueVector;
import org.apache.arrow.vector.ValueVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleColumnPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(SimpleColumnPageReader.class);

  private final BaseValueVector values;
  private final ValueVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Next output slot to fill; it also marks where the previous read call stopped, which read needs
   * to rebase a bit-packed run.
   */
  protected int outputIndex;
  private int currentMode;
  /**
   * totalDLCount is the size of the current run, and dlCount is how many of its levels are not yet
   * written out.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  /**
   * Levels of the current bit-packed run as unpacked by the decoder, sized 1016.
   */
  private final int[] unpackedDLValues = new int[1016];
  /**
   * For the k-th defined value of the bit-packed run, holds its level position relative to
   * unpackedOutputIndicesRef. Size is the number of defined values, and the current index is the
   * next one to write.
   */
  protected final int [] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public SimpleColumnPageReader(PageBlockIterator pageBlockIterator, BaseValueVector values, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // Mode 0 is an RLE run, mode 1 a bit-packed run.
    // A partially consumed bit-packed run is rebased onto the new start index.
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      // Subtracting the previous batch's end lets the leftover levels land from index 0 on. A run
      // begun at 900 in a batch that ended at 1000 gets ref -100, so level position 100 is written
      // to output 0.
      unpackedOutputIndicesRef -= outputIndex;
    }

    outputIndex = startOutputIndex;

    try {
      // Each pass loads a new run if the current one is used up, then writes as much of it as fits
      // in the batch.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount ==  0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // No runs remain in the page. If nothing was written in this call, the caller sees an
            // unchanged index and treats the page as done.
            break;
          }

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

        timer.endBlock(currentMode);
      }

      return outputIndex;
    } catch (Exception e) {
      // Wraps any failure with the column and output index it happened at.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // return # of values decoded.
    int count = dlDecoder.unpack(unpackedDLValues);

    // Rejects a negative count before it is used as a loop bound.
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    int [] valueIndex = unpackedOutputIndices;
    // The run's first level lands at the current output index.
    unpackedOutputIndicesRef = outputIndex;

    // Levels [1,0,1,1] give indices [0,2,3] and size 3. A 0 level stores its position without
    // advancing, so the next defined level overwrites that entry.
    int currentIndex = 0;

    // i == index of dl; only defined values advance the index of values to write
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }

    unpackedOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = count;
    unpackedCurrentOutputIndicesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, this.unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // An RLE run carries only a count and one level, so no per-level array is filled.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // n is how many levels fit in the batch, and lastI is the exclusive output end they cover.
    int n = Math.min(remainingToProduce(), dlCount);

    if (n > 0) {
      int lastI = outputIndex + n;

      ValuesReader valuesReader = pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      // Starting one before outputIndex means that if no value is written, lastIndexSet cannot
      // equal lastI - 1.
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;

      // Stops at the first value beyond this batch. The rest stay queued through
      // unpackedCurrentOutputIndicesIndex for the next call.
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize && (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        // Reads one value at offset, writes it to indexToSet and returns the offset just past it.
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;

        unpackedCurrentOutputIndicesIndex++;
      }

      // Saves the offset so the next run reads after the values consumed here.
      valuesReader.setValueOffset(offset);

      if (lastIndexSet != lastI - 1) { // set control at last index to make sure there is always a 0 at this end position.
        ValueWriters.setNull(mutator, lastI - 1, underlying);
      }
      outputIndex = lastI;
      // dlCount drops by the levels covered, counting nulls, not by the values written.
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    int n = Math.min(remainingToProduce(), dlCount);

    if (n > 0) {
      // A level of 1 means all n positions are defined, so n values are copied in one bulk call.
      // Otherwise the n positions are null and no stored values are consumed.
      if (rleDLValue == 1) {
        ValuesReader valuesReader = pageBlockIterator.getValuesDecoder();
        ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();

        offset = ValueWritersBulk.readWriteValue(underlying, offset, values, outputIndex, n);

        valuesReader.setValueOffset(offset);
        outputIndex += n;
      } else {
        outputIndex += n;
      }

      dlCount -= n;
    }
  }

  private int remainingToProduce() {
    // maxEvalCount is the batch capacity, so this is the room left in the output vector.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level run state (mode, sizes, RLE level, unpacked levels) as a map
    // for error context.
    return newRLEBPContext("DL: ", currentMode,
      totalDLCount, dlCount,
      rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
