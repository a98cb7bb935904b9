/*
 * Decodes one plain-encoded page of a nullable bigint column, reading values in order from the
 * page's plain values buffer into positions chosen by the definition levels. read drives a block
 * loop that fetches a definition-level block when the current one is exhausted and dispatches to
 * the RLE or packed writer. The only values state is the byte offset held by the
 * PlainValuesReader, which each writer loads, advances and stores back, so the next call continues
 * at the following value.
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

import org.apache.arrow.vector.NullableBigIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a plain encoded bigint page, using the definition levels to decide
 * which output positions receive values.
 */
public class BigIntSimplePageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BigIntSimplePageReader.class);

  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator mutator;
  private final PageBlockIterator pageBlockIterator;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Next output position; entry k of unpackedOutputIndices lands at unpackedOutputIndicesRef plus
   * its value, as in the dictionary page reader.
   */
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  protected final int[] unpackedOutputIndices = new int[1016];
  protected int unpackedOutputIndicesRef;
  protected int unpackedOutputIndicesSize;
  protected int unpackedCurrentOutputIndicesIndex;

  public BigIntSimplePageReader(PageBlockIterator pageBlockIterator,
                                NullableBigIntVector values,
                                int maxEvalCount,
                                Metrics.ColMetrics metrics,
                                ColumnDecodingTracer tracer){
    super();
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.mutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(final int startOutputIndex){
    // Rebases a packed block carried over from the last batch onto the new batch's positions.
    if(currentMode == RLEBPDecoder.MODE_PACKED) { unpackedOutputIndicesRef -= outputIndex; }
    this.outputIndex = startOutputIndex;
    try{

      // Labelled so the inner else can leave the loop when the page has no blocks left.
      loop: while (remainingToProduce() > 0) {
        timer.startBlock();
        if(dlCount == 0){
          if(pageBlockIterator.hasNextBlock()){
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE: {
                readFromRLE();
                break;
              }
              case RLEBPDecoder.MODE_PACKED: {
                readFromPacked();
                break;
              }
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            break loop;
          }
        }

        switch (currentMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
        }
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (Exception e){
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException{
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int[] valueIndex = unpackedOutputIndices;
    unpackedOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Non-null positions are collected without branching: each position is stored at the current
    // slot, which advances only on a level of 1, so levels [0,1,1] give [1,2].
    for(int i =0; i < count; i++){
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }
    unpackedOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = count;
    unpackedCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE(){
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >=0 );
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // Caps the stretch at the batch limit; the rest of the block waits for the next read.
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {

      final int lastI = outputIndex + n;
      PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
      ArrowBuf underlying = valuesReader.getUnderlying();
      int offset = valuesReader.getOffset();
      int indexToSet;
      // Starting one before outputIndex means no value has been written yet.
      int lastIndexSet = (indexToSet = outputIndex - 1);
      // Copies one plain value per non-null position below lastI; readWriteValue returns the
      // offset of the next value, and the offset moves only on writes, so null positions consume
      // no input.
      while (unpackedCurrentOutputIndicesIndex < unpackedOutputIndicesSize
          && (indexToSet = unpackedOutputIndicesRef + unpackedOutputIndices[unpackedCurrentOutputIndicesIndex] ) < lastI){
        offset = ValueWriters.readWriteValue(underlying, offset, mutator, indexToSet);
        lastIndexSet = indexToSet;
        unpackedCurrentOutputIndicesIndex++;
      }
      // Saves the advanced offset so the next stretch or call reads the following value.
      valuesReader.setValueOffset(offset);
      // If the stretch ends on a position that got no value, it is passed explicitly to
      // ValueWriters.setNull.
      if (lastIndexSet != lastI - 1) {
        ValueWriters.setNull( mutator, lastI - 1, underlying);
      }
      outputIndex = lastI;
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLE() {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {

      // All n positions are non-null, so n consecutive values are copied in one bulk call;
      // otherwise the positions are skipped and stay null in the cleared validity buffer.
      if (rleDLValue == 1) {
        PlainValuesReader valuesReader = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        ArrowBuf underlying = valuesReader.getUnderlying();
        int offset = valuesReader.getOffset();
        offset = ValueWritersBulk.readWriteValue(underlying, offset, values, outputIndex, n);
        valuesReader.setValueOffset(offset);
        outputIndex += n;
      } else {
        outputIndex += n;
      }
      dlCount -= n;
    }
  }

  private int remainingToProduce(){
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only definition-level state is reported, since plain values carry no runs.
    return newRLEBPContext(
        "DL: ",
        currentMode,
        totalDLCount,
        dlCount,
        rleDLValue,
        unpackedDLValues,
        1);
  }

  @Override
  public void close() throws Exception {
    // Releases the block iterator this page reader was given.
    pageBlockIterator.close();
  }
}
