/*
 * Decodes one plain-encoded page of a nullable millisecond-date column and keeps only the rows
 * that the range filter accepts. It walks the definition-level blocks from pageBlockIterator,
 * which are either RLE runs or bit-packed groups. For each entry that carries a value it calls
 * DateMilliBetweenOOFilter.evaluate, which writes accepted values into the output vector at
 * outputIndex. Rejected rows and rows without a value raise currentDelta, and each accepted row
 * records in deltas how many rows were skipped before it. Block position, the unpacked-level
 * cursor and currentDelta persist between read calls, so a batch can end partway through a block
 * and the next call resumes there.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenOOFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenOOFilteringPageReader.class);

  // keep these imports referenced
  static private ComparableBinary FOR_IMPORT = null;
  static private ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenOOFilter filter;
  /**
   * Receives block, skip and page events for diagnostics; it never changes which rows are
   * produced.
   */
  private final ColumnDecodingTracer tracer;
  /**
   * Upper bound on outputIndex: every loop stops once remainingToProduce() reaches zero.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Shared with the column reader. Slot i holds how many input rows were skipped before output row
   * i.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  /**
   * Mode of the block currently being consumed; it selects both the decode step and the write
   * step.
   */
  private int currentMode;
  private int totalDLCount;

  /**
   * Definition-level entries of the current block not yet consumed. Zero means the next block must
   * be fetched.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last accepted row. The caller seeds it with setCurrentDelta and reads
   * it back after read, so the count carries across pages.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Filled by dlDecoder.unpack for bit-packed blocks. Only the first unpackedDLValuesSize entries
   * are valid, and unpackedDLValuesIndex is the next one to consume.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize, unpackedDLValuesIndex;
  public DateMilliBetweenOOFilteringPageReader(DateMilliBetweenOOFilter filter, PageBlockIterator pageBlockIterator, NullableDateMilliVector values, int maxEvalCount,
                                        SimpleIntVector deltas, Metrics.ColMetrics colMetrics,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the new output index. The column reader treats an unchanged index as meaning this
    // page is exhausted.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A block left partly consumed by an earlier call, when output filled up, is resumed
        // rather than replaced.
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

        // Skips writing for a block that decoded to zero entries.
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
    } catch(IOException e) {
      // The error message includes the output index reached, which locates the failure within the
      // batch.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many level entries it wrote, and that count becomes both the block size
    // and the remaining count.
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
    // In an RLE run every entry shares this single level, so no per-row buffer is needed.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    long start = filter.rangeStart;
    long end = filter.rangeEnd;
        final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    // Byte position of the next encoded value. It advances only for entries whose level is 1 and
    // is written back at the end.
    int offset = valuesDecoder.getOffset();

while(unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;

      // Only level 1 has a value in the plain stream. Any other level consumes no bytes and only
      // counts as a skipped row.
      if (dl == 1) {
        // The sign of the result marks pass or fail, and its magnitude is the number of bytes
        // consumed. A return of 8 writes the row and moves offset by 8, while -8 rejects the row
        // but still moves offset by 8.
        int offsetDelta = DateMilliBetweenOOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          // Stores the gap before this row and then resets it. If two rows are rejected before a
          // pass, deltas gets 2.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        ++currentDelta;
      }
    }

    // Persists the position so the next block or call does not re-read values already consumed.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

   // A level-1 run means every row in the run has a value to evaluate. Any other run value has no
   // values, so the whole run is skipped at once.
   if (rleDLValue == 1) {
     while(dlCount > 0 && remainingToProduce() > 0) {
       int offsetDelta = DateMilliBetweenOOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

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
     // For example, a run of 100 valueless entries adds 100 to currentDelta and consumes no value
     // bytes.
     currentDelta += dlCount;
     dlCount = 0;
   }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Exposes the definition-level decoder state, labelled "DL: ", for error reports.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }



  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
