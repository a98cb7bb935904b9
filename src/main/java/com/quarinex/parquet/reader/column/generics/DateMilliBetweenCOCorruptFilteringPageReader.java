/*
 * Decodes a plainly encoded, nullable date-millisecond column and keeps only the rows accepted by
 * DateMilliBetweenCOCorruptFilter.evaluate, which is called at each non-null value's byte offset
 * in the decoder's underlying buffer. read walks the DL runs from pageBlockIterator block by
 * block. The writer methods advance a local byte offset by the magnitude of each value returned by
 * evaluate. They store that offset back into the decoder, so the next call resumes at the same
 * value. Accepted rows get their skipped-row count in deltas, and null or rejected rows add to
 * currentDelta.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenCOCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenCOCorruptFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenCOCorruptFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenCOCorruptFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output slot, the number of null or rejected rows between the previous accepted row and
   * this one.
   */
  protected final SimpleIntVector deltas;

  //definition level state
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows skipped since the last accepted row; it carries across calls and can be set by the
   * caller.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Holds one bit-packed DL run unpacked by the DL decoder.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliBetweenCOCorruptFilteringPageReader(
			DateMilliBetweenCOCorruptFilter filter,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
	public int read(final int startOutputIndex) {
      // The return value is the index after the last accepted row, starting from startOutputIndex.
      this.outputIndex = startOutputIndex;
      try {
        while (remainingToProduce() > 0) {
          timer.startBlock();
          // A new block is fetched only once the current DL run is fully consumed, so a run left
          // partly read by the output budget resumes here.
          if (dlCount == 0) {
            if (!pageBlockIterator.hasNextBlock()) {
              break;
            }
            // mode 0 is RLE, mode 1 is bit-packed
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

          // Skips writing when the fetched run is empty or the output budget is already used up.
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

      // Number of values read
			return outputIndex;
    } catch (IOException e) {
      // I/O failures are rethrown with the column description and current output index.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
	}

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

	private void readFromRLE(){
		final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
	}

  private void writeFromPacked(){
    // The values decoder is cast to PlainValuesReader so its raw buffer and byte offset can be
    // read directly.
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;

      // Each DL entry consumes one unit of dlCount, whether the row is null or not.
      dlCount--;

      if (dl == 1) {
        // A positive result means the row was accepted and the offset advances by it; a
        // non-positive result means it was rejected and the offset advances by its negation.
        int offsetDelta =  DateMilliBetweenCOCorruptFilter.evaluate(underlying, offset,  start, end, valuesMutator, outputIndex);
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
    // The position is saved so that the next call or block continues reading from the next unread
    // value.
    valuesDecoder.setValueOffset(offset);
	  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A DL value of 1 means every row in the run is non-null; any other value is treated as an
    // all-null run that is skipped in bulk.
    if (rleDLValue == 1) {
      while (dlCount>0 && remainingToProduce() > 0) {
        int offsetDelta =  DateMilliBetweenCOCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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

  protected int remainingToProduce() {
    // How many more rows may be accepted before reaching maxEvalCount.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of the DL decoding state, using bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues,
        1);
  }

  @Override
  public final void close() throws Exception {
    // Only pageBlockIterator is released; the vectors passed in are not closed here.
    pageBlockIterator.close();
  }
}
