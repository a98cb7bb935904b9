/*
 * Decodes one page of a nullable double column and keeps only the values that pass a less-or-equal
 * range filter, writing them into an Arrow vector. read() alternates between loading a block of
 * definition levels and walking those levels over the page's plain-encoded values. A block is
 * either one RLE run or a bit-packed group unpacked into an int array. For each kept value it
 * records in deltas how many records were skipped since the previous kept one. Level counters, the
 * unpacked-level cursor and currentDelta live in fields, so a block cut short by maxEvalCount
 * resumes on the next read() call.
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
import com.quarinex.parquet.reader.filter.Float8LteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float8LteFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(Float8LteFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;
  private final Float8LteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Shared with the column reader; slot i holds the number of records skipped before the value
   * written at output slot i.
   */
  protected final SimpleIntVector deltas;
  /**
   * Next output slot; it is compared against maxEvalCount to bound each read() call.
   */
  protected int outputIndex;
  private int currentMode;
  /**
   * Size of the current level block, kept only for state reporting.
   */
  private int totalDLCount;
  /**
   * Levels not yet consumed from the current block; zero means a new block must be loaded.
   */
  protected int dlCount;
  /**
   * Records seen since the last kept value; the column reader sets it before read() and collects
   * it afterwards, so the count carries across pages.
   */
  protected int currentDelta;

  // DL - definition level reusable state
  private int rleDLValue;
  /**
   * Buffer the bit-packed decoder unpacks levels into; unpackedDLValuesSize and
   * unpackedDLValuesIndex track how far a packed block has been consumed.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float8LteFilteringPageReader(
    Float8LteFilter filter, // Filter to do the leq comparison
    PageBlockIterator pageBlockIterator, // Iterator on the leafs on the page. Decode Readers are inside the iterator
    NullableFloat8Vector values, // Decoded values are stored in this vector
    int maxEvalCount, // How much to process before we return.
    SimpleIntVector deltas, //Stores the deltas to all kept records
    Metrics.ColMetrics colMetrics,
    ColumnDecodingTracer tracer
  ) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    // The mutator is fetched once here rather than for every value in the write loops.
    this.valuesMutator = this.values.getMutator();

    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Output resumes at the index the caller passes in, and the caller treats an unchanged return
    // value as the page being finished.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is loaded only once the previous one is fully consumed; otherwise
        // levels left over from an earlier call are written first.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
            case RLEBPDecoder.MODE_RLE:
              // for rle, we just map a single value so rather than an extra copy, we can just do minimal work at the
              // right time.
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
            break; //page done
          }
        }

        // Guards against a block whose count is zero, in which case the loop goes on to load the
        // next block.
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
      return this.outputIndex;
    } catch (IOException e) {
      // An IOException from unpacking levels is rethrown unchecked, with the column description
      // and output position attached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it wrote into the array, and the whole packed group becomes
    // the current block.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // An RLE run carries one repeated level, so only its length and value are stored and nothing
    // is expanded.
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (com.quarinex.parquet.reader.column.decoding.PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;

    // offset is a byte position in the page's value buffer; it moves only for defined values,
    // since nulls have no stored value.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      // A level of 1 marks a present value; any other level counts as null and only adds to the
      // skip count. Example: levels 1,0,1 with currentDelta 0, where the first value fails and the
      // second passes, take currentDelta to 1 then 2; deltas then gets 2 at this output slot and
      // currentDelta resets to 0.
      if (dl == 1) {
        // evaluate is given the mutator and outputIndex for storing a kept value; a positive
        // result means kept and is the byte advance, while zero or negative means rejected.
        int offsetDelta = filter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // value rejected by the filter; the negated delta still advances the offset
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        ++currentDelta;
      }
    }
    // Writes the advanced offset back so the next block or the next read() call continues from the
    // right value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (com.quarinex.parquet.reader.column.decoding.PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // In a run of present values each one is filtered in turn, and the loop may stop mid-run when
    // the batch fills, leaving dlCount for the next call.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = filter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
        --dlCount;
      }
    } else {
      // for null, we just bulk evaluate as not taken
      currentDelta += dlCount;
      // A null run writes no output, so the whole run is consumed in one step even when no output
      // slots remain.
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Free output slots in this batch; zero stops both the read loop and the write loops.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the level-decoding state (mode, block size, remaining count, RLE value and unpacked
    // levels) under a DL label through the inherited context helper.
    return newRLEBPContext(
      "DL: ",
      currentMode,
      totalDLCount,
      dlCount,
      rleDLValue,
      unpackedDLValues,
      1
    );
  }

  @Override
  public final void close() throws Exception {
    // Closing the page reader releases its block iterator.
    pageBlockIterator.close();
  }

}
