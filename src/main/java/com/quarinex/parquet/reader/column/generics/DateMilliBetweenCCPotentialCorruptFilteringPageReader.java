/*
 * Reads one plain-encoded page of a nullable date-millisecond column, applies the closed range
 * filter to each present value, and writes only the passing values into the output vector. Each
 * loop step in read takes the next definition-level block from the page iterator, either a
 * run-length run or a bit-packed group, and then walks the matching values straight out of the
 * page buffer. Each emitted row gets a delta: the number of rows dropped since the previous
 * emitted row, whether null or filtered out. Block position, remaining levels and the running
 * delta are kept in fields, so a later read call resumes where a full batch stopped.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCPotentialCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenCCPotentialCorruptFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenCCPotentialCorruptFilteringPageReader.class);


  // don't remove; otherwise the import will be removed sometimes.
  private static ComparableBinary FOR_IMPORT = null;
  // don't remove; otherwise the import will be removed sometimes.
  private static ComparableDecimal FOR_IMPORT2 = null;


  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenCCPotentialCorruptFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Shared with the owning column reader; entry i holds the count of rows skipped just before
   * output row i.
   */
  protected final SimpleIntVector deltas;
  /**
   * Next free slot in the output vector and deltas; it also bounds how many more rows this call
   * may produce.
   */
  protected int outputIndex;
  private int currentMode;

  /**
   * Level count of the current block; dlCount is how many of them have not been consumed yet.
   */
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows passed over since the last emitted row; it carries across blocks and pages through the
   * setter and getter.
   */
  protected int currentDelta;

  private int rleDLValue;

  /**
   * Holds the levels of one bit-packed block, filled by unpack; only the first
   * unpackedDLValuesSize entries are valid.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  /**
   * A Page reader that can perform pre-operations on populated data when a new value is read.
  **/
  public DateMilliBetweenCCPotentialCorruptFilteringPageReader(
      DateMilliBetweenCCPotentialCorruptFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableDateMilliVector values,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics colMetrics,
      ColumnDecodingTracer tracer) {

    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }


  @Override
  public void setCurrentDelta(int currentDelta){
     this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta(){
     return this.currentDelta;
  }


  @Override
  public int read(int startOutputIndex) {
    // Starting at the caller's index lets several pages fill one output batch one after another.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new block is fetched only once the current one is used up, so levels left over when a
        // previous call filled its batch are finished first.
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

        // Fails when the batch is full; the block stays pending for the next call.
        if (canWrite()) {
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
        }

        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (IOException e) {
      // IOException from the decoders is rethrown unchecked, naming the column and the output slot
      // reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the array and returns how many levels this packed block holds.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);

    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Both limits are checked per level, so a full batch stops mid-block and unpackedDLValuesIndex
    // keeps the resume point.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;
      // Only level 1 has a stored value; other levels are nulls with no bytes in the page, so they
      // count as skipped without moving the offset.
      if (dl == 1) {
        // evaluate writes into the mutator at outputIndex and returns a signed byte count:
        // positive means the value passed, otherwise its negation is the size to skip.
        int offsetDelta = DateMilliBetweenCCPotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // Subtracting the non-positive result still moves past the rejected value, e.g. a result
          // of -8 advances the offset by 8.
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // Stores the offset back so the next block or call reads the following value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      // Same per-value logic as the packed path, since a run of 1s is a run of present values.
      while(dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = DateMilliBetweenCCPotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // A run of any other level is all nulls, so the whole run is added to the delta at once.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Zero or less means the batch is full.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level decoding position for tracing and error messages.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
