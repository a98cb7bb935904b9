/*
 * Fills a date-milli Arrow vector from one plain-encoded Parquet page. Definition-level blocks
 * decide which output slots are defined. Defined slots take the next value straight from the plain
 * values buffer, whose read offset is stored back on the values reader after each block. Level
 * state persists across read calls, so a packed level block can span batches. Null slots are only
 * skipped, leaving the validity cleared by the batch reader.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliCorruptSimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliCorruptSimplePageReader.class);

  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount, dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public DateMilliCorruptSimplePageReader(PageBlockIterator pageBlockIterator,
                                          NullableDateMilliVector values, int maxEvalCount,
                                          Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // As in the dictionary reader, a half-used packed level block is rebased by the previous end
    // index so that it continues from the new batch start.
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      unpackedOutputIndicesRef = unpackedOutputIndicesRef - outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // The next level block is fetched only when the current one is used up; a page with no
        // blocks left ends the call early.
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
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    // Iterate through the values and create an array tracking the index in output where values will be written to.
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Levels [1,0,1,1] give entries [0,2,3], because the cursor stays put on a null and the next
    // slot overwrites that entry.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex = currentIndex + unpackedDLValues[i];
    }
    unpackedOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = totalDLCount;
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
      int lastI = outputIndex + n;
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;

      // The values decoder of a plain page must be a PlainValuesReader, or the cast throws. Values
      // are read from its buffer starting at its current offset.
      PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      // Each defined slot before lastI reads the next plain value, and readWriteValueCorrupt
      // returns the offset just past it.
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize
          && (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        offset = ValueWriters.readWriteValueCorrupt(underlying, offset, mutator, indexToSet);

        lastIndexSet = indexToSet;
        unpackedCurrentOutputIndicesIndex++;
      }
      // Storing the offset back lets the next block or batch continue at the first unread value.
      valuesReader.setValueOffset(offset);

      if (lastIndexSet != lastI - 1) {
        // Set null the last value when required.
        ValueWriters.setNull(mutator, lastI - 1, underlying);
      }

      // The index moves over all n slots, whether null or not.
      outputIndex = lastI;
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // A level run of 1 is all defined, so its n values are contiguous and written in one bulk
      // call. Any other run is all null and only advances the index.
      if (rleDLValue == 1) {
        PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

        ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();
        offset = ValueWritersBulk.readWriteValueCorrupt(underlying, offset, values, outputIndex, n);

        valuesReader.setValueOffset(offset);
        outputIndex = outputIndex + n;
      } else {
        outputIndex = outputIndex + n;
      }
      dlCount -= n;
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the level stream is reported, since plain values carry no run state here.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
