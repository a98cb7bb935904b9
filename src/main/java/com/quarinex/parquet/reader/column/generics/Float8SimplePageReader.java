/*
 * Decodes one plain-encoded data page of a nullable double column into an Arrow vector, using the
 * same definition-level (DL) walk as Float8SimpleDictionaryPageReader but copying values straight
 * from the page's value buffer. read fetches DL blocks from the page block iterator. An RLE run of
 * non-nulls is copied in one bulk call, and an RLE run of nulls only advances the output index. A
 * packed block is written value by value at the non-null positions listed by readFromPacked. The
 * read position in the value buffer is kept by the PlainValuesReader and stored back after each
 * write, so a page resumes correctly in the next batch.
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

import org.apache.arrow.vector.NullableFloat8Vector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float8SimplePageReader  extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float8SimplePageReader.class);

  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Next output slot; read returns it, and a value equal to the start index tells the caller the
   * page is exhausted.
   */
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  protected final int[] unpackedOutputIndices = new int[1016];

  // Keeps a reference of outputIndex before unpacking
  protected int unpackedOutputIndicesRef;
  // Number of non-null values in the unpacked block
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public Float8SimplePageReader(PageBlockIterator pageBlockIterator,
                                    NullableFloat8Vector values, int maxEvalCount,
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
    if (currentMode == RLEBPDecoder.MODE_PACKED) {
      // We have unpacked values. Start off with a negative outputIndex relative to what it was before
      unpackedOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      // Loop while there are values that can be decoded and written
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          // Initialize the DL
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
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex),
          e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // Unpack the values
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    // Build a list of the output positions of the non null values (advancing output by skipped count)
    final int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Example: DLs [0,1,1,0] give positions [1,2] and size 2, since a 0 adds nothing to the cursor
    // and its slot is overwritten by the next position.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }
    unpackedOutputIndicesSize = currentIndex;

    // Set the counters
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
    // Handles at most the room left in the batch; the rest of the block waits in dlCount.
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      final int lastI = outputIndex + n;
      // Plain pages must supply a PlainValuesReader, or the cast fails. Values are read from its
      // underlying buffer starting at the saved offset, and readWriteValue returns the offset just
      // past each value copied.
      PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();


      // Starting one before the range makes an all-null range look as if it ended on a null.
      int indexToSet = outputIndex - 1;
      int lastIndexSet = indexToSet;
      // Only positions before lastI are written; the first entry at or past it is left for the
      // next call.
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize &&
             (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex]) < lastI) {
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        unpackedCurrentOutputIndicesIndex++;
      }

      // Storing the offset back lets the next write, in this call or a later batch, continue from
      // the next unread value.
      valuesReader.setValueOffset(offset);

      // A trailing null position got no write in the loop, so it is set explicitly.
      if (lastIndexSet != lastI - 1) {
        // Make sure the last item is null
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
      if (rleDLValue == 1) {
        PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();

        // A run of n non-nulls maps to n consecutive values in the buffer, so they are copied in
        // one bulk call starting at outputIndex.
        offset = ValueWritersBulk.readWriteValue(underlying, offset, values, outputIndex, n);

        valuesReader.setValueOffset(offset);

        outputIndex += n;
      } else {
        // Just skip the values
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
    // Only DL state is reported, with bit width 1, because plain values have no decoder state
    // here.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }
}
