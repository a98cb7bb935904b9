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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Page reader for one dictionary-encoded page. It walks definition levels and dictionary ids
 * together, copies only entries whose precomputed filter byte is 1, and stores in deltas the
 * number of rows skipped before each copied value.
 */
public class VarBinaryBetweenOOFilteringDictionaryPageReader extends PageReader {

    private final PageBlockIterator pageBlockIterator;
    private final NullableVarBinaryVector output;
    private final NullableVarBinaryVector.Mutator outputMutator;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    protected final SimpleIntVector deltas;
    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    private RLEBPDecoder valuesDecoder;

    private int outputIndex;

    // Data for Definition Levels
    // Tracks the number of values read as part of the current mode (RLE/BP)
    private int currentDLMode; // Read current mode of DL decoder
    private int totalDLCount; // Total number of values to be read
    private int dlCount; // Number of values pending to be read
    // Following fields are valid for RLE type
    private int rleDLValue;
    // Following fields are valid for packed type
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Sum of the levels in the current bit-packed block. With level width 1, this is the number of
     * defined rows still to come, each of which consumes one dictionary id.
     */
    private int remainingNonNullCount; // Number of non null records remaining

    // Data for dictionary Ids
    private int currentValuesMode; // Current mode of the dictionary id decoder
    private int totalValuesCount; // Total number of values to be read
    private int valuesCount; // Number of values pending to be read
    // Following fields are valid for RLE type
    private int rleValuesValue;
    // Following fields are valid for packed type
    private final int[] unpackedValues = new int[1016]; // Cached unpacked values
    private int unpackedValuesIndex;

    protected int currentDelta;

    public VarBinaryBetweenOOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                           ArrowBuf dictionaryBuffer,
                                                           ArrowBuf dictionaryLookupBuffer,
                                                           ArrowBuf dictionaryFilterResults,
                                                           NullableVarBinaryVector output,
                                                           int maxEvalCount,
                                                           SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                                           ColumnDecodingTracer tracer) {
        this.pageBlockIterator = pageBlockIterator;
        this.dictionaryBuffer = dictionaryBuffer;
        this.dictionaryLookupBuffer = dictionaryLookupBuffer;
        this.dictionaryFilterResults = dictionaryFilterResults;
        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.timer = new ReaderTimer(metrics);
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


    /**
     * The batch size is fixed at construction because remainingToProduce depends on it.
     */
    @Override
    public void setMaxEvalCount(int maxEvalCount) {
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex) {
        this.outputIndex = startOutputIndex;
        try {
            // Stops when the batch is full or the page has no more level blocks. Decoder state is
            // kept in fields, so the next call resumes in the middle of a block.
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // If there's no more DL remaining, read the next set
                if (dlCount == 0) {
                    if (pageBlockIterator.hasNextBlock()) {
                        currentDLMode = pageBlockIterator.readNextBlock();
                        switch (currentDLMode) {
                            case RLEBPDecoder.MODE_RLE: // RLE
                                readFromRLE();
                                break;
                            case RLEBPDecoder.MODE_PACKED: // bit-packed
                                readFromPacked();
                                break;
                            default:
                                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                        }
                        timer.count(currentDLMode, dlCount);
                    } else {
                        break; // no more DL data left
                    }
                }
                // Write using the current information
                switch (currentDLMode) {
                    case RLEBPDecoder.MODE_RLE: // RLE
                        writeFromRLE();
                        break;
                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        writeFromPacked();
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                }
                timer.endBlock(currentDLMode);
            }
            return outputIndex;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
        }
    }

    private void readFromRLE() {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // An RLE level block repeats rleDLValue totalDLCount times. The whole run is either null
        // or defined, so no non-null count is needed.
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
        int nonNullCount = 0;
        // Levels are 0 or 1 here, so their sum counts defined rows: levels 1,0,1,1 give 3.
        for(int i=0;i<totalDLCount;i++) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        while (unpackedDLValuesIndex < unpackedDLValuesSize  && remainingToProduce() > 0) {
            // Step 1: Check whether non null records remain in this block
            if (remainingNonNullCount > 0) {
                // There are some non null values that go with the dictionary ids
                readFromValuesDecoderIfRequired();
                // n is capped by levels left, ids left in the current id block and space left in
                // the batch. For example, dlCount 8, valuesCount 5 and space 100 give n = 5.
                final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: { // RLE
                            // An RLE id block repeats one id, so its filter byte and offset are
                            // looked up once for the whole run.
                            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                            int offset = 0;
                            if(filterOnRLEValue) {
                                offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,rleValuesValue,outputMutator);
                            }
                            for (int i = 0; i < n; i++) {
                                int dl = unpackedDLValues[unpackedDLValuesIndex];
                                unpackedDLValuesIndex++;
                                // dl is 0 or 1. A null row consumes no id, so the counters
                                // subtract dl rather than 1.
                                remainingNonNullCount-=dl;
                                if(dl==1 && filterOnRLEValue) {
                                    // write value
                                    ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                    // The delta is the number of rows skipped since the previous
                                    // emitted value, and it restarts after each emit.
                                    deltas.set(outputIndex,currentDelta);
                                    tracer.skippedRecords(currentDelta);
                                    currentDelta = 0;
                                    outputIndex++;
                                } else {
                                    // Null rows and rejected values both count as skipped rows.
                                    currentDelta++;
                                }
                                valuesCount -= dl;
                            }
                        }
                        break;
                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        for (int i = 0; i < n; i++) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            if(dl==1) {
                                remainingNonNullCount--;
                                int value = unpackedValues[unpackedValuesIndex];
                                unpackedValuesIndex++;
                                valuesCount--;
                                boolean filtered = dictionaryFilterResults.getByte(value) == 1;
                                if (filtered) {
                                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,value,outputMutator);
                                    ValueWriters.readWriteValue(dictionaryBuffer,offset, outputMutator, outputIndex);
                                    deltas.set(outputIndex, currentDelta);
                                    tracer.skippedRecords(currentDelta);
                                    currentDelta = 0;
                                    outputIndex++;
                                } else {
                                    currentDelta++;
                                }
                            } else {
                                currentDelta++;
                            }
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                }
                dlCount -= n;
            } else {
                // Every remaining level in this block is 0, so the rows only add to the delta.
                final int n = Math.min(remainingToProduce(), dlCount);
                // This check only runs when assertions are enabled.
                if (AssertionUtil.ASSERT_ENABLED) {
                    for (int i = 0; i < n; i++) {
                        assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
                    }
                }
                currentDelta += n;
                dlCount -= n;
                unpackedDLValuesIndex += n;
            }
        }
        // A negative count would mean more levels or ids were consumed than the block decoded.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // data is null if the rle value is 0 (not defined value)
        if (rleDLValue == 0) {
            currentDelta+=dlCount;
            dlCount = 0;
            return;
        }
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();
            // In a defined run every row consumes exactly one id.
            final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: { // RLE
                    boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    int offset = 0;
                    if(filterOnRLEValue) {
                        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,rleValuesValue,outputMutator);
                        for (int i=0;i<n;i++) {
                            ValueWriters.readWriteValue(dictionaryBuffer,offset, outputMutator, outputIndex);
                            deltas.set(outputIndex,currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta=0;
                            outputIndex++;
                        }
                    } else {
                        // Rejected rows of the run add to the delta in a single step.
                        currentDelta+=n;
                    }
                    valuesCount -= n;
                }
                    break;
                case RLEBPDecoder.MODE_PACKED: // bit-packed
                    for (int i = 0; i < n; i++) {
                        int dictionaryId = unpackedValues[unpackedValuesIndex];
                        unpackedValuesIndex++;
                        valuesCount--;
                        boolean filtered = dictionaryFilterResults.getByte(dictionaryId) == 1;
                        if(filtered) {
                            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,dictionaryId,outputMutator);
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator,outputIndex);
                            deltas.set(outputIndex,currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        } else {
                            currentDelta++;
                        }
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
            }
            dlCount -= n;
        }
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void readFromValuesDecoderIfRequired() throws IOException {
        // Id blocks do not line up with level blocks. A new id block is read only when the current
        // one is drained, which can happen in the middle of a level block.
        if (valuesCount > 0) {
            return; // No need to do anything
        }
        // The current block of dictionary ids is used up; read the next one.
        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;
        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
                // unpackedValuesIndex is reset only for bit-packed blocks. RLE blocks do not use
                // it.
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    /**
     * Number of rows that still fit in the current batch.
     */
    private int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        return ImmutableMap.<String, Object>builder()
            .putAll(newRLEBPContext("DL: ",
                currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, /*bitwidth for dl*/ 1))
            .putAll(newRLEBPContext("Dictionary Ids: ",
                currentValuesMode, totalValuesCount, valuesCount,
                rleValuesValue, unpackedValues,
                valuesDecoder.getValueBitWidth()))
            .build();
    }

    @Override
    public void close() throws Exception {
        // Only the page iterator is closed here. The dictionary buffers are passed in by the
        // column reader and are not closed by this reader.
        AutoCloseables.close(pageBlockIterator);
    }
}
