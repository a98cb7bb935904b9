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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes one page of a nullable millisecond-timestamp column into the output vector. It writes
 * only the rows that the deltas vector selects. Each deltas entry is the number of definition
 * levels to pass over before the next row is taken. currentDelta carries the part not yet consumed
 * across blocks and pages.
 */
public class TimeStampMilliDeltaPageReader extends PageReader {
  private static final Logger logger = LoggerFactory.getLogger(TimeStampMilliDeltaPageReader.class);

  private final ReaderTimer timer;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;

  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final SimpleIntVector deltas;

  protected int outputIndex;

  // This is output rows. Not values.
  private int maxEvalCount;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;

  /**
   * readFromPacked fills whole groups of 8, so this array must hold a block's count rounded up to
   * a multiple of 8.
   */
  private final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesIndex;
  protected int unpackedDLValuesLength;

  public TimeStampMilliDeltaPageReader(
    PageBlockIterator pageBlockIterator,
    NullableTimeStampMilliVector values,
    SimpleIntVector deltas,
    Metrics.ColMetrics colMetrics,
    ColumnDecodingTracer tracer){
    this.deltas = deltas;
    this.pageBlockIterator = pageBlockIterator;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.outputIndex = 0;
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int currentDelta)
  {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta()
  {
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    this.maxEvalCount = maxEvalCount;
  }

  /**
   * Stops once maxEvalCount rows exist or the page has no more blocks. An unchanged return value
   * therefore means the page is exhausted.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // dlCount is zero before the first block and once a block is used up. A block with a count
        // of zero just leads to the next block.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();

            // mode 0: RLE, mode 1: bit packed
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
          } else {
            break;
          }
        }// end if dlCount == 0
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
    } catch (Exception e) {
      throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // READ DLs.
    final int count = dlDecoder.getCount();
    // Rounds up. For example, a count of 13 reads 2 groups and writes 16 slots, of which only the
    // first 13 are used.
    final int n = (int) Math.ceil(count / 8.0);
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
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // Read DLs.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {

    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    writeFromPackedSpecific(valuesDecoder);
  }

  protected final void skipPackedRemainder(PlainValuesReader valuesDecoder)
  {
    if( unpackedDLValuesIndex < unpackedDLValuesLength )
    {
      if( remainingToProduce() > 0 )
      {
        // Applies only when the remaining delta reaches past this block. The whole rest of the
        // block is skipped, and the excess carries over to the next block.
        if(  currentDelta >= dlCount )
        {
          int valuesToSkip = 0;
          int lastI = unpackedDLValuesIndex + dlCount;
          for( int i=unpackedDLValuesIndex; i<lastI; i++ )
          {
            // Each level is 0 or 1 and only a 1 has a stored value, so the sum counts the values
            // to skip. For example, levels 1,0,1 skip 2 values.
            valuesToSkip += unpackedDLValues[i];
          }
          valuesDecoder.skip(valuesToSkip);
          currentDelta -= dlCount;
          unpackedDLValuesIndex = lastI;
          dlCount = 0;
        }
      }
    }
  }

  /**
   * Passes over currentDelta levels and moves the values reader past the non-null ones among them.
   * Returns the level of the row to emit. The caller consumes that level and replaces
   * currentDelta.
   */
  protected final int skipDeltaToNextUnpackedDL(PlainValuesReader valuesDecoder)
  {
    int valuesToSkip = 0;
    // skip the complete values
    int lastI = unpackedDLValuesIndex + currentDelta;
    for( int i=unpackedDLValuesIndex; i<lastI; i++ )
    {
      valuesToSkip += unpackedDLValues[i];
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
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    // We might have decoded too many definitions, write until we find the
    // value that puts us at the right delta or the end of the run
    if( rleDLValue == 1 )
    {
      writeFromRLESpecific(valuesDecoder);
    }
    else
    {
      // A run of null levels has no stored values, so rows are emitted by advancing the index
      // alone and their validity bits stay clear. dlCount drops by the skipped levels plus the
      // emitted row's level.
      while( dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount )
      {
        dlCount -= ( currentDelta + 1 );
        outputIndex += 1;
        // deltas holds only maxEvalCount entries, so the next delta is read only while rows
        // remain.
        if( remainingToProduce() == 0 )
        {
          currentDelta = 0;
          return;
        }
        currentDelta = deltas.get(outputIndex);
      }

      if( dlCount > 0
          && remainingToProduce() > 0
          && currentDelta >= dlCount )
      {
        // The delta extends beyond the run, so the run is consumed and the rest is kept for the
        // next block. For example, a delta of 10 with 4 levels left becomes 6.
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  protected final void skipRLERemainder(PlainValuesReader valuesDecoder)
  {
    if( dlCount > 0 )
    {
      if( remainingToProduce() > 0 )
      {
        if(  currentDelta >= dlCount )
        {
          // Every level in this run is 1, so levels and stored values match one to one.
          valuesDecoder.skip(dlCount);
          currentDelta -= dlCount;
          dlCount = 0;
        }
      }
    }
  }

  protected final int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext(
        "DL: ", currentMode, totalDLCount, dlCount, rleDLValue,
        unpackedDLValues, 1);
  }

  @Override
  public void close() throws Exception {
    pageBlockIterator.close();
  }

  protected void writeFromPackedSpecific(PlainValuesReader valuesReader)
  {
    final ArrowBuf underlying = valuesReader.getUnderlying();
    while( unpackedDLValuesIndex < unpackedDLValuesLength )
    {
      if( remainingToProduce() > 0 )
      {
        if(  currentDelta < dlCount )
        {
          // a value is only read when the definition level is 1
          int dl = skipDeltaToNextUnpackedDL(valuesReader);
          // A value is stored only for level 1. A level of 0 still emits a row, which stays null.
          if( dl == 1 )
          {
            int offset = valuesReader.getOffset();
            offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
            valuesReader.setValueOffset(offset);
          }
          outputIndex += 1;
          // skipDeltaToNextUnpackedDL stopped on the emitted row's level, and these steps consume
          // it.
          unpackedDLValuesIndex += 1;
          dlCount -= 1;
          if( remainingToProduce() == 0 )
          {
            currentDelta = 0;
            // ensure that this delta is never used incorrectly
            return;
          }
          currentDelta = deltas.get(outputIndex);
        }
        else
        {
          // skip complete current DLs in the values
          break;
        }
      }
      else
      {
        break;
      }
    }
    // In case skip delta is still bigger than all values remaining to be pulled
    // skip all and reduce skip delta accordingly.
    skipPackedRemainder(valuesReader);
  }

  protected void writeFromRLESpecific(PlainValuesReader valuesReader)
  {
    final ArrowBuf underlying = valuesReader.getUnderlying();
    if( dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount )
    {
      do
      {
        // skip to next dl as all dls are value producers
        // So we can skip dl amount of values.
        valuesReader.skip(currentDelta);

        // For example, dlCount 10 with delta 3: three skipped plus one emitted leaves 6.
        dlCount -= ( currentDelta + 1 );

        int offset = valuesReader.getOffset();
        offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
        valuesReader.setValueOffset(offset);

        outputIndex += 1;
        if( remainingToProduce() == 0 )
        {
          currentDelta = 0;
          return;
        }
        currentDelta = deltas.get(outputIndex);
      } while( dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount );
    }

    skipRLERemainder(valuesReader);
  }

}
