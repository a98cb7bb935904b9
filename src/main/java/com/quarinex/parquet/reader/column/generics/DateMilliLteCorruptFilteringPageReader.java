/*
 * Decodes one Parquet page of date-millisecond values and applies a range filter while reading,
 * writing only the values that pass into an Arrow vector. read pulls definition-level blocks from
 * the page block iterator, either an RLE run or a bit-packed group. It then consumes each block
 * against the plain values buffer, moving a byte offset that is stored back on the values decoder.
 * For each written row, deltas records how many rows were passed over since the previous written
 * row. That running count is carried between calls through setCurrentDelta and getCurrentDelta,
 * and output stops once maxEvalCount rows exist.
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
import com.quarinex.parquet.reader.filter.DateMilliLteCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

public class DateMilliLteCorruptFilteringPageReader extends PageReader {
  static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DateMilliLteCorruptFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT;
  private static ComparableDecimal FOR_IMPORT2;
  private final PageBlockIterator pageBlockIterator;
  private final org.apache.arrow.vector.NullableDateMilliVector values;
  private final org.apache.arrow.vector.NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliLteCorruptFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final org.apache.arrow.vector.SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Holds the levels of the current bit-packed group; unpackedDLValuesSize counts the filled
   * entries and unpackedDLValuesIndex marks the next one, so a group cut short by a full batch
   * resumes on the next read call.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;
  
  public DateMilliLteCorruptFilteringPageReader(DateMilliLteCorruptFilter filter, PageBlockIterator pageBlockIterator, org.apache.arrow.vector.NullableDateMilliVector values, int maxEvalCount, org.apache.arrow.vector.SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer)
  {
    this.deltas = deltas;
    
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    valuesMutator = this.values.getMutator();
    timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }
  
  public void setCurrentDelta(int currentDelta)
  {
    this.currentDelta = currentDelta;
  }
  
  public int getCurrentDelta()
  {
    return currentDelta;
  }
  
  /**
   * Returns the new output index; a return equal to startOutputIndex means no row was added, which
   * happens when the page has no more blocks or the batch was already full.
   */
  public int read(int startOutputIndex)
  {
    outputIndex = startOutputIndex;
    try
    {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only when the previous one is fully consumed, so a block left
        // partly unread by a full batch is finished first on the next call.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          else {
            break;
          }
        }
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
    }
    catch (IOException e) {
      // Decoder IO failures are rethrown unchecked with the column description and the output
      // position reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }
  
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it decoded, and all of them become pending.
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
    // An RLE run repeats one level count times, so only that value and the count are kept rather
    // than an array.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }
  
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    
    org.apache.arrow.vector.NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    
    // Stops at the end of the group or when the batch fills; index and dlCount keep the position
    // for the next call.
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex += 1;
      dlCount -= 1;
      // Only level 1 reads bytes from the values buffer; any other level has no stored value and
      // just counts as a passed-over row.
      if (dl == 1) {
        // positive delta: value passed the filter and was written; negative: value rejected, skip its bytes
        int offsetDelta = DateMilliLteCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Example: a rejected value, then a null, then a passing value gives currentDelta 1,
          // then 2, so this row's delta is 2 and the count restarts at 0.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta;
          currentDelta = 0;
        }
        else {
          // Subtracting the negative delta moves the offset forward past the rejected value's
          // bytes.
          offset -= offsetDelta;
          currentDelta += 1;
        }
      } else {
        currentDelta += 1;
      }
    }
    
    // Saves the advanced offset so the next block or call reads the following value.
    valuesDecoder.setValueOffset(offset);
  }
  


  private boolean canWrite()
  {
    return (remainingToProduce() > 0) && (dlCount > 0);
  }
  
  private void writeFromRLE()
  {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    
    org.apache.arrow.vector.NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    
    // With level 1 every row in the run has a value; otherwise the whole run has none and is added
    // to currentDelta at once.
    if (rleDLValue == 1) {
      while ((dlCount > 0) && (remainingToProduce() > 0)) {
        int offsetDelta = DateMilliLteCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta;
          currentDelta = 0;
        }
        else {
          offset -= offsetDelta;
          currentDelta += 1;
        }
        
        dlCount -= 1;
      }
    } else {
      currentDelta += dlCount;
      dlCount = 0;
    }
    
    valuesDecoder.setValueOffset(offset);
  }
  
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }
  
  public Map<String, Object> getCurrentState()
  {
    // Reports the definition-level decoding position for diagnostics.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }
  

  public final void close()
    throws Exception
  {
    // Only the block iterator is closed; the values and deltas vectors are not closed here.
    pageBlockIterator.close();
  }
}
