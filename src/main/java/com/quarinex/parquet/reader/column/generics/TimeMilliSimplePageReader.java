/*
 * Decodes one plain-encoded page of a nullable time-in-milliseconds column into an Arrow vector.
 * Definition-level blocks drive the output the same way as in the dictionary page reader. Here,
 * though, present entries take their values straight from the plain values reader's buffer, and
 * the read offset is carried forward and written back after each piece of a block. Absent entries
 * are skipped and rely on validity bits the caller has already cleared.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMilliSimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeMilliSimplePageReader.class);
  private final NullableTimeMilliVector values;
  private final NullableTimeMilliVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Relative slots of the present entries in the current bit-packed block; adding
   * unpackedOutputIndicesRef gives the absolute slot.
   */
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public TimeMilliSimplePageReader(
      PageBlockIterator pageBlockIterator,
      NullableTimeMilliVector values,
      int maxEvalCount,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer
  ) {
    super();
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(final int startOutputIndex) {
    // Rebases an in-progress bit-packed block by the previous batch's end index, so its remaining
    // entries continue from slot 0 of the new batch.
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      unpackedOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is loaded only when the last one is exhausted. Running out ends this
        // call, and a call that makes no progress tells the caller the page is finished.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Each level is stored at currentIndex, which then advances by that level, so levels
    // [0,1,1,0,1] produce positions [1,2,4] with size 3.
    for (int i = 0; i < count; currentIndex += unpackedDLValues[i++]) {
      valueIndex[currentIndex] = i;
    }
    unpackedOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = count;
    unpackedCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      final int lastI = outputIndex + n;
      // Plain values are read in order from the underlying buffer, so the offset comes from the
      // reader and each write returns the next offset.
      PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      int indexToSet;
      int lastIndexSet = indexToSet = outputIndex - 1;
      // Writes the present entries whose slot falls before lastI; later ones stay pending for the
      // next call.
      while (
          unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize
          &&
          (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI
      ) {
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        unpackedCurrentOutputIndicesIndex++;
      }

      // Stores the advanced offset back, so the next block or batch resumes after the values just
      // consumed.
      valuesReader.setValueOffset(offset);

      // If the range's last slot received no value, it is still passed to ValueWriters.setNull.
      if (lastIndexSet != lastI - 1) {
        ValueWriters.setNull(mutator, lastI - 1, underlying);
      }

      outputIndex = lastI;
      dlCount -= n;

      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // Level 1 means the whole run is present, so n consecutive values are copied in one bulk
      // call; otherwise the slots are skipped and stay null.
      if (rleDLValue == 1) {
        PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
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
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the definition-level decoder has state to report, at bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
