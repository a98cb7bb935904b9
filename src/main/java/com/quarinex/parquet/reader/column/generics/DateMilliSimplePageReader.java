/*
 * Decodes one plain-encoded page of a nullable millisecond-date column into an Arrow vector. read
 * pulls definition-level blocks from the PageBlockIterator one at a time. readFromRLE or
 * readFromPacked records each block in the fields, and writeFromRLE or writeFromPacked then copies
 * the matching values from the plain buffer into the vector. Both writers advance the shared
 * outputIndex and dlCount. A block cut off by maxEvalCount stays partly consumed in these fields,
 * so the next read call resumes it instead of fetching a new block.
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

public class DateMilliSimplePageReader extends PageReader {

   static final Logger logger = LoggerFactory.getLogger(DateMilliSimplePageReader.class);

  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Next vector slot to fill, counted from the start of the current batch.
   */
  protected int outputIndex;
  private int currentMode;
  /**
   * totalDLCount is the row count of the current block; dlCount is how many of those rows are not
   * yet written.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Definition levels of the current bit-packed block, one per row. The index-building loop treats
   * 1 as a stored value and 0 as null.
   */
  private final int[] unpackedDLValues = new int[1016];
  /**
   * The first unpackedOutputIndicesSize entries hold the in-block positions of rows that have a
   * value; the vector slot is unpackedOutputIndicesRef plus the entry.
   */
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  /**
   * Next entry of unpackedOutputIndices to write, kept across calls so a split block resumes where
   * it stopped.
   */
  protected int unpackedCurrentOutputIndicesIndex;


  public DateMilliSimplePageReader(PageBlockIterator pageBlockIterator, NullableDateMilliVector values, final int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(final int startOutputIndex) {
    // mode 1 is bit-packed: rebase the unpacked output indices to the new start
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      unpackedOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only when the previous one is used up; otherwise the saved state
        // of a block cut by maxEvalCount is written first.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();

            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE: { // RLE
                readFromRLE();
                break;
              }
              case RLEBPDecoder.MODE_PACKED: { // bit-packed
                readFromPacked();
                break;
              }
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            // No blocks left, so read returns the current index; DateMilliSimpleReader treats an
            // unchanged index as the end of the page.
            break;
          }
        }
        switch (currentMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            writeFromPacked();
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
        }
        timer.endBlock(currentMode);
      }
    } catch (Exception e) {
      // Any decoding failure is rethrown with the column description and the slot where it
      // happened.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills unpackedDLValues and returns how many levels it wrote, which becomes the
    // block's row count.
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int i = 0;
    final int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Compacts the positions of non-null rows: levels [1,0,1,1,0] give entries [0,2,3] and size 3.
    // A 0 level leaves currentIndex in place, so the next row's position overwrites that entry.
    for (; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }
    // Number of rows in this block that have a stored value, and so the number of plain values to
    // read.
    unpackedOutputIndicesSize = currentIndex;

    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // Never writes past maxEvalCount or past the end of the block.
    final int n = Math.min(remainingToProduce(), dlCount);

    if (n > 0) {
      final int lastI = outputIndex+n;
      final PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      final ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;
      // Stops at the first non-null position at or beyond lastI, leaving it for the next call; the
      // null rows in between are only skipped over.
      while ((unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize) &&
          (indexToSet = (unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex])) < lastI)
      {
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        unpackedCurrentOutputIndicesIndex++;
      }
      valuesReader.setValueOffset(offset);
      // When the range ends on a null row, its final slot is passed to ValueWriters.setNull.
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
      // A run of level 1 means all n rows are non-null, so they are copied in one bulk call
      // starting at the current plain offset.
      if (rleDLValue == 1) {
        final PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        final ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();
        offset = ValueWritersBulk.readWriteValue(underlying, offset, this.values, outputIndex, n);
        valuesReader.setValueOffset(offset);
        outputIndex += n;
      } else {
        // Null rows have no stored values, so the decoder offset stays put. The validity buffer
        // was zeroed by DateMilliSimpleReader.evalNextBatch, so these slots remain null.
        outputIndex += n;
      }
      dlCount -= n;
    }
  }

  /**
   * Zero or less means the batch is full.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of the definition-level state, used to describe where decoding was when reporting
    // errors.
    return newRLEBPContext(
      "DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1
    );
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
