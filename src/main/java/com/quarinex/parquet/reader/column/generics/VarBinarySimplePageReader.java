/*
 * Decodes one plain-encoded page of a nullable variable-width binary column into an Arrow vector.
 * Definition levels arrive as RLE or bit-packed blocks from the PageBlockIterator and are tracked
 * in fields so that a block can carry over to the next read call. Values are read in sequence from
 * the BinaryPlainValuesReader's buffer, starting at a byte offset that is stored back after each
 * write so the next write continues from there. Non-null RLE runs are copied in bulk, and
 * bit-packed blocks write only the positions whose level is 1.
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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinarySimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarBinarySimplePageReader.class);

  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator mutator;

  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  //Counters and actual data holders

  //Keeping track of actual evaluated count, aka real index
  protected int outputIndex;

  //Definition level fields
  private int currentMode;
  /**
   * totalDLCount is the size of the current definition-level block and dlCount is the part not yet
   * written.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];

  /* Fields when packed or unpacked shall be written */
  protected final int[] unpackedOutputIndices = new int[1016];
  /**
   * Output position that entry 0 of the packed block maps to; read rebases it when the block
   * carries into a new batch.
   */
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public VarBinarySimplePageReader(PageBlockIterator pageBlockIterator,
                                   NullableVarBinaryVector values,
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
    //On in the middle of packed? Then we should take that into account while we're looking at valuesIndex array
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      // Shifts the mapping back by the last output position, so pending entries start at position
      // 0 of the new batch, where VarBinarySimpleReader begins each batch.
      unpackedOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while(remainingToProduce() > 0) {
        //If reader is empty and is expecting to be used with next block.
        timer.startBlock();
        // A new block is read only once the current one is exhausted; when no blocks are left, the
        // page is done.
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
      throw new RuntimeException(
        String.format(
          "Error decoding column %s at index %d.",
          Describer.describe(values.getField()),
          outputIndex
        ), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    //Map each non-null value to its position within the block
    final int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Each entry number goes to the next slot, and the slot advances by the entry's level, so with
    // levels 0 and 1 only non-null entries remain: levels 0,1,1,0 give slots 1,2 and a size of 2.
    for (int i = 0; i < count; ++i) {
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

  private void writeFromPacked() {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      final int lastI = outputIndex + n;
      // The page's values decoder must be a BinaryPlainValuesReader; its offset marks the first
      // unread value and is shared with the RLE path.
      BinaryPlainValuesReader valuesReader = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;
      // Writes only the non-null positions inside [outputIndex, lastI); each write returns the
      // offset just past the value it consumed.
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize
        && (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        ++unpackedCurrentOutputIndicesIndex;
      }
      valuesReader.setValueOffset(offset);
      // Nulls inside the range are skipped, and only a null at the final position is passed to
      // ValueWriters.setNull.
      if (lastIndexSet != lastI - 1) {
        ValueWriters.setNull(mutator, lastI - 1, underlying);
      }
      // The output index moves over all n positions, nulls included.
      outputIndex = lastI;
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      if (rleDLValue == 1) {
        BinaryPlainValuesReader valuesReader = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();
        // A non-null run holds n consecutive values, so they are copied in one bulk call that
        // returns the offset after the last value.
        offset = ValueWritersBulk.readWriteValue(underlying, offset, values, outputIndex, n);
        valuesReader.setValueOffset(offset);
        outputIndex += n;
      } else {
        outputIndex += n; //Keep nulls where they are initially
      }
      dlCount -= n;
    }
  }
  private int remainingToProduce() {
    // Measured from the absolute output position, so a call that starts mid-batch fills only the
    // space that is left.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only definition-level state is reported, because plain values carry no run state.
    return newRLEBPContext(
      "DL: ",
      currentMode,
      totalDLCount,
      dlCount,
      rleDLValue,
      unpackedDLValues,
      1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
