/*
 * Filters one dictionary-encoded column page by page, using a precomputed byte per dictionary id
 * that marks whether that id passes the filter. read pulls definition-level blocks from the page
 * iterator, and the write methods walk each block alongside the dictionary-id blocks, which are
 * fetched lazily through readFromValuesDecoderIfRequired. For each passing non-null row, the
 * dictionary value is copied into the output vector, and the number of input rows skipped since
 * the previous written row goes into deltas. Cursors for both block streams and currentDelta are
 * fields, so a block left half-consumed because maxEvalCount was reached resumes on the next read
 * call.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.exec.util.AssertionUtil;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeStampMilliEq96FilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  /**
   * Upper bound on outputIndex; remainingToProduce is the gap between the two, so a read never
   * writes at or past this index.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each written output index, the number of input rows skipped (null or failing) just before
   * that row.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Indexed by dictionary id; a byte of 1 means rows carrying that id pass the filter, and any
   * other value means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  // definition level
  private int currentDLMode;
  private int totalDLCount, dlCount, rleDLValue;
  /**
   * Holds the unpacked levels of the current packed block; only the first unpackedDLValuesSize
   * entries are valid, and unpackedDLValuesIndex is the next one to consume.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize, unpackedDLValuesIndex;

  // number of non-null entries in current definition level block
  private int remainingNonNullCount;

  // Values: dictionary-encoded indices
  private int currentValuesMode;
  private int totalValuesCount, valuesCount, rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Skipped rows since the last written row; it carries across blocks and read calls until a match
   * stores it in deltas and resets it to zero.
   */
  protected int currentDelta;

  public TimeStampMilliEq96FilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                         ArrowBuf dictionaryBuffer,
                                                         ArrowBuf dictionaryLookupBuffer,
                                                         ArrowBuf dictionaryFilterResults,
                                                         NullableTimeStampMilliVector output,
                                                         int maxEvalCount,
                                                         SimpleIntVector deltas,
                                                         Metrics.ColMetrics metrics,
                                                         ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // The id decoder is taken once here, so every id block for this reader comes from the same
    // decoder; a null fails at construction rather than mid-read.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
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
  public void setMaxEvalCount(int maxEvalCount) {
    // not expected to call this for filtered reader
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the next free output index; for example, with start 10 and maxEvalCount 100, at most
    // 90 rows are written and the result lies between 10 and 100.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // read DL + values from next block if required
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // No blocks left in the page, so the method returns early with fewer rows than
            // maxEvalCount allows.
            break;
          }
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      // Any failure, including the precondition checks in the write methods, is rethrown with the
      // column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    dlCount = totalDLCount = dlDecoder.getCount();
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    dlCount = totalDLCount = dlDecoder.unpack(unpackedDLValues);
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Summing the levels counts each level of 1 as one non-null entry in this block.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // number of rows to work on during this loop iteration
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // In an id run every non-null row has the same id, so the filter byte and the value
            // offset are looked up once for the whole run.
            final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // A null level is 0, so it leaves both remainingNonNullCount and valuesCount
              // unchanged; only present rows consume ids from the run.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                // match
                ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex ++;
              } else {
                // Reached for nulls as well as for rows whose run id fails the filter.
                currentDelta ++;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                remainingNonNullCount--;
                // Packed ids are consumed only for present rows, so unpackedValuesIndex can trail
                // unpackedDLValuesIndex by the number of nulls seen.
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount --;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  // match;
                  final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex ++;
                } else {
                  currentDelta ++;
                }
              } else {
                // A null consumes no id and only lengthens the current skip.
                currentDelta ++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // every remaining entry in this block is null; count them all as skipped
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i]) == 0;
          }
        }

        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {

    // A run of level 0 is entirely null, so the whole run is skipped at once and no ids are
    // consumed.
    if (rleDLValue == 0) { // All values are null, just count them as skipped
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // number of rows to work on during this loop iteration
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // The whole slice is either written or skipped; for example, a run of 8 rows of an id
          // whose filter byte is 0 adds 8 to currentDelta and writes nothing.
          final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          if (filterOnRLEValue) {
            final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; i++) {
            final int value = unpackedValues[unpackedValuesIndex++];
            valuesCount --;

            if (dictionaryFilterResults.getByte(value) == 1) {
              // match;
              final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, value, outputMutator);
              ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex ++;
            } else {
              currentDelta ++;
            }
          }
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);

  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id block header is read only after the current block is used up, so ids are never
    // dropped between level blocks or read calls.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    valuesCount = totalValuesCount = valuesDecoder.getCount();

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED: {
        // The unpacked ids are read from index 0 onward; valuesCount, not the array length, says
        // how many are valid.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.putAll(
      newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1));
    builder.putAll(
      newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth())
    );
    return builder.build();
  }

  @Override
  public void close() throws Exception {
    // Closing releases the page iterator; the ArrowBufs and vectors passed to the constructor are
    // not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
