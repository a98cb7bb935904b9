/*
 * Decodes one plain-encoded page of a nullable date-millisecond column into an Arrow vector, in
 * batches bounded by maxEvalCount. read loops over definition-level blocks from the page block
 * iterator. Each block is either an RLE run of one level or a bit-packed group, which
 * readFromPacked turns into a list of non-null positions. The matching write method then copies
 * values into non-null slots and only advances past null ones. Values are taken in order from the
 * page buffer, whose byte offset lives in the PlainValuesReader and is stored back after every
 * write. Block state survives between calls, so a block can be split across batches.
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

public class DateMilliPotentialCorruptSimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliPotentialCorruptSimplePageReader.class);

  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator mutator;

  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;

  private final ReaderTimer timer;

  // ========================
  // Start of State Variables
  // ========================

  // General

  protected int outputIndex;
  /**
   * Mode of the definition-level block in progress; read also checks it to decide whether the
   * stored packed positions must be rebased.
   */
  private int currentMode;

  // Definition Level

  private int totalDLCount;
  /**
   * Entries of the current block not yet emitted; zero makes read fetch the next block.
   */
  private int dlCount;
  /**
   * Level shared by the whole RLE run; 1 means every entry in it carries a value, and any other
   * level is treated as null.
   */
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];

  // Output Indices

  protected final int[] unpackedOutputIndices = new int[1016];
  /**
   * Output index that the packed block's relative positions are added to. unpackedOutputIndices
   * holds, in order, the in-block positions of entries whose level is 1; the next two fields give
   * how many there are and which one is next.
   */
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;


  public DateMilliPotentialCorruptSimplePageReader(PageBlockIterator pageBlockIterator, NullableDateMilliVector values, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

    /**
     * Method to perform the read operation. This operation will read Parquet
     * blocks until either maxEvalCount has been reached, or all blocks have
     * been exhausted.
     * Each entry of a block read is inspected to decide if it should be
     * written out to the output array (definition level of 1). In cases where it
     * should not be written, outputIndex is incremented to the next write
     * location.
     *
     * @param startOutputIndex The start output index in the value array.
     * @return The output index after reading. Will be <= eval count.
     */
  @Override
  public int read(int startOutputIndex) {
    // A packed block can outlast a batch, so subtracting the previous end index re-expresses its
    // remaining positions against the new call. For example, a block unpacked at 90 whose batch
    // ended at 100 gets a reference of -10, so in-block position 10 lands on output 0 when the
    // next batch starts at 0.
    if (currentMode == RLEBPDecoder.MODE_PACKED){
      unpackedOutputIndicesRef -= outputIndex;
    }

    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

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
      // Wraps any failure with the column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked()
    throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;

    // Compacts the non-null positions. Each position is stored at currentIndex, but currentIndex
    // only moves on when the level is 1, so a null's entry is overwritten by the next one. Levels
    // [1,0,1,1] give positions [0,2,3] and a size of 3.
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

    // An RLE block needs no unpacking: only its length and its repeated level are kept.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);

    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // Never goes past the batch limit or the end of the block; the rest of the block waits for the
    // next call.
    int n = Math.min(remainingToProduce(), dlCount);

    if (n > 0) {
      int lastI = outputIndex + n;
      PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();

      int lastIndexSet = outputIndex-1;
      int indexToSet = outputIndex-1;
      // Stops at the first non-null position at or beyond lastI without advancing the index, so
      // that position is written by a later call.
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize &&
        (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        // Each write reads one value at offset and returns the offset just after it.
        offset = ValueWriters.readWriteValuePotentialCorrupt(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        unpackedCurrentOutputIndicesIndex++;
      }

      valuesReader.setValueOffset(offset);
      // When the range's last slot received no value, it is explicitly set null through
      // ValueWriters.
      if(lastIndexSet != lastI-1) {
        ValueWriters.setNull(mutator, lastI-1, underlying);
      }

      outputIndex = lastI;
      dlCount -= n;

      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    int n = Math.min(remainingToProduce(), dlCount);

    if (n > 0) {
      // Level 1 means all n slots are non-null, so n consecutive values are copied in one bulk
      // call. Otherwise the slots are skipped and keep whatever validity the caller set.
      if (rleDLValue == 1) {
        PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();

        offset = ValueWritersBulk.readWriteValuePotentialCorrupt(underlying, offset, values, outputIndex, n);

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
    // Exposes the definition-level decoding state for diagnostics, with a bit width of 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    // Closing this reader closes its page block iterator.
    pageBlockIterator.close();
  }
}
