/*
 * Decodes one Parquet data page of a nullable int column stored as plain values, writing into a
 * shared NullableIntVector. read() walks definition-level blocks from the PageBlockIterator. An
 * RLE block with level 1 is copied in bulk from the plain value buffer, an RLE block with any
 * other level only advances the output, and a bit-packed block copies one value per defined
 * position. The read offset lives in the PlainValuesReader and is stored back after each write.
 * Block cursors persist in fields, so a block interrupted by a full batch continues in the next
 * read() call.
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

import org.apache.arrow.vector.NullableIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntSimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(IntSimplePageReader.class);

  private final NullableIntVector values;
  private final NullableIntVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Next output position within the batch, compared against maxEvalCount.
   */
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Ascending block positions of the defined entries in a packed block, with
   * unpackedOutputIndicesSize valid entries.
   */
  protected final int[] unpackedOutputIndices = new int[1016];
  /**
   * Output index that block position 0 maps to.
   */
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public IntSimplePageReader(PageBlockIterator pageBlockIterator, NullableIntVector values, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // Mode 1 is bit-packed: rebase the unpacked indices onto the new output start
    if (this.currentMode == RLEBPDecoder.MODE_PACKED) {
      // Example with the next batch starting at 0: ref 500 and a previous end of 512 give ref -12,
      // so block position 20 maps to index 8.
      this.unpackedOutputIndicesRef -= this.outputIndex;
    }
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is loaded only after the current one is fully consumed.
        if (this.dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          this.currentMode = pageBlockIterator.readNextBlock();
          switch (this.currentMode) {
            case RLEBPDecoder.MODE_RLE:
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
          timer.count(this.currentMode, this.dlCount);
        }
        switch (this.currentMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
        }
        timer.endBlock(this.currentMode);
      }

      // This can equal the start index when the page has no blocks left, which IntSimpleReader
      // takes to mean the page is exhausted.
      return this.outputIndex;
    } catch(Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(this.values.getField()), this.outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(this.unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    final int[] valueIndex = this.unpackedOutputIndices;
    this.unpackedOutputIndicesRef = this.outputIndex;
    int currentIndex = 0;
    // The slot advances only by the level, so null positions are overwritten. For example, levels
    // [0,1,1,0] give positions [1,2] and a size of 2.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += this.unpackedDLValues[i];
    }
    this.unpackedOutputIndicesSize = currentIndex;
    this.totalDLCount = count;
    this.dlCount = count;
    this.unpackedCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(this.totalDLCount, this.unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;

    Preconditions.checkArgument(this.dlCount >= 0);
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
  }

  private void writeFromPacked() {
    // Smaller of what can be written and what maximum to write
    final int n = Math.min(remainingToProduce(), this.dlCount);
    if (n > 0) {
      // Only defined positions below lastI are filled in this call; the others stay null.
      final int lastI = this.outputIndex + n;

      // Plain values are stored back to back, one per defined position, so the offset advances
      // only when a value is copied.
      final PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      final ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      final NullableIntVector.Mutator localOutputMutator = this.mutator;
      int lastIndexSet = this.outputIndex - 1;
      int indexToSet = lastIndexSet;

      while (this.unpackedCurrentOutputIndicesIndex < this.unpackedOutputIndicesSize &&
        (indexToSet = this.unpackedOutputIndicesRef + this.unpackedOutputIndices[this.unpackedCurrentOutputIndicesIndex]) < lastI) {
        // readWriteValue returns the offset just past the value it copied.
        offset = ValueWriters.readWriteValue(underlying, offset, localOutputMutator, indexToSet);
        lastIndexSet = indexToSet;
        this.unpackedCurrentOutputIndicesIndex += 1;
      }

      // The advanced offset is saved so the next run continues where this one stopped.
      valuesReader.setValueOffset(offset);

      // A final position that got no value is passed to ValueWriters.setNull.
      if (lastIndexSet != lastI - 1) {
        ValueWriters.setNull(this.mutator, lastI - 1, underlying);
      }
      // The output moves forward by n whether or not the positions were defined.
      this.outputIndex = lastI;
      this.dlCount -= n;
      Preconditions.checkArgument(this.dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    // Smaller of what can be written and what maximum to write
    final int n = Math.min(remainingToProduce(), this.dlCount);
    if (n > 0) {
      if (this.rleDLValue == 1) {
        final PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        final ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();
        // An all-defined run copies n consecutive plain values in one bulk call, starting at
        // outputIndex, and returns the offset after the last one.
        offset = ValueWritersBulk.readWriteValue(underlying, offset, this.values, this.outputIndex, n);
        valuesReader.setValueOffset(offset);
        this.outputIndex += n;
      } else {
        // Null entries: nothing to write, the validity bits stay unset
        this.outputIndex += n;
      }
      // A run cut short by a full batch keeps its remaining count for the next read().
      this.dlCount -= n;
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only definition-level state is reported, because plain values are tracked by the
    // PlainValuesReader offset.
    return newRLEBPContext("DL: ", this.currentMode, this.totalDLCount, this.dlCount, this.rleDLValue, this.unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    this.pageBlockIterator.close();
  }
}
