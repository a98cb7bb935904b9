/*
 * Decodes plain-encoded varchar pages and keeps only the non-null values that
 * VarCharBetweenOCFilter.evaluate accepts against the filter's rangeStart and rangeEnd. read
 * fetches definition-level blocks, RLE or bit-packed, from the page block iterator. For each
 * non-null level it evaluates the next value straight from the values decoder's underlying buffer.
 * The byte offset into that buffer is kept in a local during each write step and stored back with
 * setValueOffset afterwards, so the next step resumes at the following value.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarCharBetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles filtering using varchar range start and range end values using plain encoding
 */
public class VarCharBetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarCharBetweenOCFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null; // NOSONAR
  private static ComparableDecimal FOR_IMPORT2 = null; // NOSONAR

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector values;
  private final NullableVarCharVector.Mutator valuesMutator;
  private final VarCharBetweenOCFilter filter;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive bound on outputIndex; reading stops once it is reached.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Entry i holds how many records were skipped, as nulls or rejected values, before output i was
   * written.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;


  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels left in the current block; when it reaches 0, read fetches a new block.
   */
  protected int dlCount;

  protected int currentDelta;
  private int rleDLValue;

  /**
   * The 0/1 levels of the current bit-packed block, consumed from unpackedDLValuesIndex up to
   * unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarCharBetweenOCFilteringPageReader(VarCharBetweenOCFilter filter,
                                             PageBlockIterator pageBlockIterator,
                                             NullableVarCharVector values,
                                             int maxEvalCount,
                                             SimpleIntVector deltas,
                                             Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {

    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }


  /**
   * Lets the caller carry the skipped-record count from one read call to the next.
   */
  @Override
  public void setCurrentDelta(int delta) {
    currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Produces outputs from startOutputIndex until maxEvalCount or the end of the page and returns
   * the next free output index. canWrite guards the write step, so an empty block just leads to
   * another fetch. Only IOExceptions are wrapped with the column and index.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            break;
          }
        }
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_PACKED:
              this.writeFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE:
              this.writeFromRLE();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  /**
   * Unpacks a bit-packed block of levels and restarts the consumption index at 0.
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = this.dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Consumes packed levels one at a time: a 1 evaluates the value at offset, and a 0 only bumps
   * currentDelta without moving offset.
   */
  private void writeFromPacked() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();

    final ComparableBinary start = this.filter.rangeStart;
    final ComparableBinary end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarCharVector.Mutator valuesMutator = this.valuesMutator ;
    int offset = valuesDecoder.getOffset();
    int dl;
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;
      if (dl == 1) {
        // A positive result means the value passed and keeps its slot at outputIndex. Its
        // magnitude is how far to advance past the value: 7 keeps the value and moves offset by 7,
        // while -7 rejects it and also moves offset by 7.
        int offsetDelta = VarCharBetweenOCFilter.evaluate(underlying, offset, start, end, this.valuesMutator,
          outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // Saves the advanced position so the next write step, in this or a later read call, starts at
    // the next unread value.
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * The write step runs only while outputs are allowed and the current block still has unconsumed
   * levels.
   */
  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * An RLE block repeats one level. A level of 1 means every entry has a value to evaluate; any
   * other level means all entries are null, and the whole block is added to currentDelta at once.
   */
  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = this.filter.rangeStart;
    final ComparableBinary end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarCharVector.Mutator valuesMutator = this.valuesMutator ;
    int offset = valuesDecoder.getOffset();

    if (this.rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = VarCharBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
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
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Outputs still allowed before reaching maxEvalCount.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Only definition-level state is reported, with bit width 1; values are plain encoded and have
   * no decoder state here.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  /**
   * Closes only the page block iterator; the vectors passed to the constructor are left open.
   */
  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
