/*
 * Decodes a plain-encoded int column into a NullableIntVector, producing only the rows selected by
 * a delta vector. read pulls definition-level blocks, each RLE or bit-packed, from the page block
 * iterator. Values are read straight from the plain values reader's buffer at its current offset,
 * and the advanced offset is stored back. A level of 1 means a stored value; skipped levels of 1
 * make the reader skip values, so buffer position and levels stay in step. currentDelta, the
 * number of levels to pass before the next row, survives across blocks and calls, and maxEvalCount
 * bounds output.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntDeltaPageReader extends PageReader {
  private static final Logger logger = LoggerFactory.getLogger(IntDeltaPageReader.class);

  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;
  private final NullableIntVector values;
  private final NullableIntVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;
  protected int outputIndex;
  private int maxEvalCount;
  private int currentMode;
  private int totalDLCount;
  /**
   * Levels left in the current block; canWrite and read use zero to decide when to fetch the next
   * block.
   */
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesIndex;
  protected int unpackedDLValuesLength;

  public IntDeltaPageReader(PageBlockIterator pageBlockIterator, NullableIntVector values, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.pageBlockIterator = pageBlockIterator;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.outputIndex = 0;
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }
  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public void setMaxEvalCount(int evalCount) {
    this.maxEvalCount = evalCount;
  }
  
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only after the current one is used up; with none left, read
        // returns fewer than maxEvalCount rows.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }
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
        }
        // Skips writing when a block reports zero levels, so the loop fetches again.
        if (canWrite()) {
          switch (currentMode) {
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (Exception e) {
      // Wraps any failure with the vector and output index where decoding stopped.
      throw new RuntimeException("Error while decoding column into vector " + values +" at index " + outputIndex, e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.getCount();
    // Rejects counts that would overflow the unpacked buffer before any level is read.
    if (count < 0 || count > unpackedDLValues.length) {
      throw new IOException("Invalid bit-packed definition level count: " + count);
    }
    // Levels are unpacked in groups of 8, so a count of 20 reads three groups into slots 0 to 23.
    int n = (int) Math.ceil(count / 8.0);
    for (int i = 0, o = 0; i < n; i++, o += 8) {
      dlDecoder.read8PackedValues(unpackedDLValues, o);
    }
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLValuesIndex = 0;
    unpackedDLValuesLength = count;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // The values decoder must be a PlainValuesReader; otherwise the cast fails and read wraps the
    // error.
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    writeFromPackedSpecific(valuesDecoder);
  }

  protected final void skipPackedRemainder(PlainValuesReader valuesDecoder) {
    // A skip distance of at least dlCount uses up the block; currentDelta 5 with dlCount 3 carries
    // 2 into the next block.
    if (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
      //there are less dl values remaining than currentDelta, consume all from the unpackedDLValues
      int valuesToSkip = 0;
      final int lastI = unpackedDLValuesIndex + dlCount;
      for (int i = unpackedDLValuesIndex; i < lastI;) {
        valuesToSkip += unpackedDLValues[i];
        i++;
      }
      valuesDecoder.skip(valuesToSkip);
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  /**
   * Levels of 1 own stored values, so [1,1,0] at index 0 with currentDelta 3 would skip 2 values;
   * the caller's currentDelta < dlCount keeps the returned level inside the block.
   */
  protected final int skipDeltaToNextUnpackedDL(PlainValuesReader valuesDecoder) {
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI;) {
      valuesToSkip += unpackedDLValues[i];
      i++;
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    valuesDecoder.skip(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    if (rleDLValue == 1) {
      writeFromRLESpecific(valuesDecoder);
    } else {
      // A run with a level other than 1 stores no values, so produced rows are left unwritten and
      // only counters move; each row uses delta plus one level.
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        dlCount -= (currentDelta + 1);
        outputIndex++;
        // Stops before reading a delta past the batch; the next call starts with delta 0 unless
        // setCurrentDelta changes it.
        if (remainingToProduce() == 0) {
          currentDelta = 0;
          return;
        }
        currentDelta = deltas.get(outputIndex);
      }
      if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
        //there are less dl values remaining than currentDelta, consume all
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  protected final void skipRLERemainder(PlainValuesReader valuesDecoder) {
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      // In an all-1 run each remaining level has a value, so all dlCount are skipped.
      valuesDecoder.skip(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  protected final int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }

  protected void writeFromPackedSpecific(PlainValuesReader valuesReader) {
    final ArrowBuf underlying = valuesReader.getUnderlying();
    while (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
      final int dl = skipDeltaToNextUnpackedDL(valuesReader);
      if (dl == 1) {
        int offset = valuesReader.getOffset();
        // readWriteValue returns the offset after the value, which is stored back so later skips
        // start past it.
        offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);
      }
      // Advances for both present and null rows; null rows are left unwritten in the vector.
      outputIndex++;

      unpackedDLValuesIndex++;
      dlCount--;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }
    skipPackedRemainder(valuesReader);
  }

  protected void writeFromRLESpecific(PlainValuesReader valuesReader) {
    final ArrowBuf underlying = valuesReader.getUnderlying();
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // In a run of 1s each passed level owns one value, so exactly currentDelta values are
      // skipped before writing.
      valuesReader.skip(currentDelta);
      dlCount -= (currentDelta + 1);
      int offset = valuesReader.getOffset();
      offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
      valuesReader.setValueOffset(offset);
      outputIndex++;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }
    skipRLERemainder(valuesReader);
  }
}
