/*
 * Fills a millisecond-timestamp Arrow vector from one data page whose values are stored plain,
 * back to back in a buffer. Definition-level (DL) blocks read through the page block iterator
 * decide which output positions receive the next value. read loads a block with readFromRLE or
 * readFromPacked and writes it with writeFromRLE or writeFromPacked. Both write paths take the
 * PlainValuesReader's buffer and offset, advance the offset past each value copied, and store it
 * back, so later calls continue from there. Block counters persist between calls, so a block cut
 * short by the batch limit resumes in the next read.
 */
package com.quarinex.parquet.reader.column.generics;

import static com.quarinex.common.expression.Describer.describe;
import static com.google.common.base.Preconditions.checkArgument;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads timestamp (millisecond) values from pages with plain-encoded values.
 */
public class TimeStampMilliSimplePageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliSimplePageReader.class);

  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;


  /**
   * Next output position; at the start of a read call it still holds where the previous call
   * ended.
   */
  protected int outputIndex;

  private int currentMode;

  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];

  /**
   * Positions, relative to unpackedOutputIndicesRef, of the entries with a value in the current
   * packed DL block.
   */
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public TimeStampMilliSimplePageReader(
    PageBlockIterator pageBlockIterator,
    NullableTimeStampMilliVector values,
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
    // block modes: 0 = RLE, 1 = bit-packed
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      // Rebases positions of an unfinished packed block by the previous call's end index, so they
      // fit a batch restarting at index 0.
      unpackedOutputIndicesRef = unpackedOutputIndicesRef - outputIndex;
    }
    this.outputIndex = startOutputIndex;
    try{
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // The next DL block is read only when the current one is used up; with no blocks left the
        // call returns early.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    checkArgument(count >= 0, "Unpacked page has %d values.", count);
    final int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // The slot advances by each DL value, so with DLs [0,1,1] the slots become [1,2] and the size
    // is 2.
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
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {

      // Exclusive end of the positions this call covers.
      final int lastI = outputIndex + n;

      PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();

      // Starts one before the range so that a range with no value written is detectable.
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;
      while ((unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize) && (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        // Returns the offset just past the value copied, so values are consumed strictly in order.
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        ++unpackedCurrentOutputIndicesIndex;
      }

      // Stored back so the next write continues with the following value.
      valuesReader.setValueOffset(offset);

      if (lastIndexSet != lastI - 1) {
        // last index of the range was not written; set it to null explicitly
        ValueWriters.setNull(mutator, lastI - 1, underlying);
      }

      outputIndex = lastI;
      dlCount -= n;
      checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // For a run with a DL of 1, n consecutive values are copied in one bulk call; e.g. n 5 fills
      // outputIndex through outputIndex+4.
      if (rleDLValue == 1) {
        PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();
        offset = ValueWritersBulk.readWriteValue(underlying, offset, values, outputIndex, n);
        valuesReader.setValueOffset(offset);
        outputIndex += n;
      } else {
        // Positions without a value are skipped and the values offset stays put, since only
        // present values occupy the buffer.
        outputIndex += n;
      }
      dlCount -= n;
    }
  }

  private int remainingToProduce() { return maxEvalCount - outputIndex; }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the DL stream is reported, because plain values have no run state.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }

}
