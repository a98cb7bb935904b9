/*
 * Decodes one page of a nullable float column stored as plain values, writing into an Arrow
 * vector. read loops over definition-level blocks from the page block iterator, loading each
 * through readFromRLE or readFromPacked. It drains each block through writeFromRLE or
 * writeFromPacked, which copy floats from the plain values reader's buffer and store the advanced
 * read offset back. Block state lives in fields, so a block cut off at maxEvalCount resumes on the
 * next read call.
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

import org.apache.arrow.vector.NullableFloat4Vector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float4SimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4SimplePageReader.class);

  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator mutator;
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
   * Non-null positions of the current bit-packed block, relative to unpackedOutputIndicesRef, the
   * output index of the block's first slot.
   */
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public Float4SimplePageReader(PageBlockIterator pageBlockIterator,
                                NullableFloat4Vector values,
                                int maxEvalCount,
                                Metrics.ColMetrics metrics,
                                ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // Modes: 0 = RLE, 1 = bit packed.
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      // Rebases a part-written bit-packed block onto the new call: e.g. block started at 95,
      // previous call ended at 100, ref becomes -5 and block position 5 maps to output index 0.
      unpackedOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A page with no more blocks ends the loop, and a call that writes nothing tells the
        // column reader to close this page.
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
    } catch (Exception e) {
      throw new RuntimeException(String.format(
        "Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    /**
     * Build a list of indices to the unpacked values. This is used to support values of 0 which aren't
     * included in the values list.
     *
     * E.g. [1, 0, 1, 1]
     * will result in an output index list of
     * [0, 2, 3]
     */
    final int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Levels are 0 or 1, so a 0 does not advance currentIndex and the next position overwrites its
    // entry, leaving only non-null positions.
    for (int i=0; i < count; ++i) {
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
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // lastI is one past the last slot of this call's share of the block; non-null positions at
      // or beyond it wait for the next call.
      final int lastI = outputIndex + n;
      final PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      final ArrowBuf underlying = valuesReader.getUnderlying();
      // Plain values are read in sequence, each write returning the offset of the next value, and
      // the final offset is stored back so the next block or call continues from it.
      int offset = valuesReader.getOffset();
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize) {
        indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex];
        if (indexToSet < lastI) {
          offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
          lastIndexSet = indexToSet;
          unpackedCurrentOutputIndicesIndex++;
        } else {
          break;
        }
      }
      valuesReader.setValueOffset(offset);
      // If the range's last slot is null it is still passed to setNull: e.g. levels [1, 1, 0]
      // write indexes 0 and 1 and set 2 null; lastIndexSet starts before the range, so a range of
      // only nulls also triggers this.
      if (lastIndexSet != (lastI - 1)) {
        ValueWriters.setNull(mutator, lastI - 1, underlying);
      }
      outputIndex = lastI;

      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // Level 1 means n consecutive values, copied in one bulk call; otherwise the slots stay null
      // from the cleared validity buffer and only the index advances.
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
    // Only the definition-level stream carries state here, since plain values are tracked by the
    // values reader's offset.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
