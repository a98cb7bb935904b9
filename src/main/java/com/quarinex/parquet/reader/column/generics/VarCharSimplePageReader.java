/*
 * Decodes one plain-encoded page of a nullable string column into an Arrow varchar vector.
 * Definition-level blocks from the page block iterator decide which output slots receive a value.
 * Values are read one after another from the plain values reader's buffer, and after each write
 * the new offset is saved back to the reader so the next call resumes where this one stopped.
 * Block state kept in fields lets a block cut off by the batch limit continue on the next read()
 * call.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarCharSimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarCharSimplePageReader.class);

  private final NullableVarCharVector values;
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector.Mutator mutator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected int outputIndex;
  private int currentMode;

  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  // DL Unpacking
  private static final int UNPACK_LENGTH = 1016;
  private final int[] unpackedDLValues = new int[UNPACK_LENGTH];
  /**
   * Block positions that hold a value in the current packed definition-level block, built by
   * readFromPacked; unpackedOutputIndicesRef is the output slot of block position 0.
   */
  protected final int[] unpackedOutputIndices = new int[UNPACK_LENGTH];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public VarCharSimplePageReader(PageBlockIterator pageBlockIterator, NullableVarCharVector values, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      // Re-expresses the origin of an unfinished packed block relative to the new call, which
      // starts at slot 0 for each batch.
      unpackedOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is read only after the previous one is fully consumed; with no blocks left,
        // the slots reached so far are returned.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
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
      // Any failure is rethrown unchecked with the column description and the slot reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  /**
   * Unpacks a bit-packed definition-level block; each position is stored at the end of the list
   * and the end moves forward by its level, so levels [0,1,1] give [1,2].
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);

    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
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

  /**
   * Writes the non-null slots among the next n positions, reading each value at the plain reader's
   * offset. readWriteValue returns the offset just past the value, and setValueOffset stores it so
   * later blocks continue from there. Null slots are skipped, and if the window's last slot was
   * not written, setNull is called on it.
   */
  private void writeFromPacked() {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      int lastI = outputIndex + n;
      final BinaryPlainValuesReader valuesReader = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
      final ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();

      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;
      // Stops at the first listed position beyond the window, which is left for the next call.
      while (
        unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize &&
        (indexToSet =
          unpackedOutputIndicesRef
            + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        unpackedCurrentOutputIndicesIndex++;
      }
      valuesReader.setValueOffset(offset);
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
      // Level 1 means all n slots hold values, which are written in one bulk call; any other level
      // leaves them null through the validity buffer cleared by evalNextBatch.
      if (rleDLValue == 1) {
        final BinaryPlainValuesReader valuesReader = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        final ArrowBuf underlying = valuesReader.getUnderlying();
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
    // Only definition-level state is reported, because values are read in sequence and carry no
    // run state.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
