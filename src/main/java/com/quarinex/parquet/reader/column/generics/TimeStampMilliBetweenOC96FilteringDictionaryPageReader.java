/*
 * Decodes one dictionary encoded data page of a nullable column with 96-bit dictionary values,
 * writing a row only when its dictionary id has filter byte 1, and storing in deltas the number of
 * rows skipped before each written value. read walks definition-level (DL) blocks from the page
 * block iterator, each RLE or bit-packed, and each non-null row takes the next id from a second
 * RLE/bit-packed id decoder. The two streams are consumed in step, with dlCount and valuesCount
 * tracking what is left of each current block. All decoding state persists between read calls, so
 * a call that stops at maxEvalCount resumes mid-block next time. The caller sets currentDelta
 * before read and fetches it after.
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

/**
 * Reads nullable millisecond timestamp values from a dictionary encoded page of 96-bit entries into a value vector,
 * keeping only the entries that pass the precomputed dictionary filter results.
 */
public class TimeStampMilliBetweenOC96FilteringDictionaryPageReader extends PageReader {
    private final PageBlockIterator pageBlockIterator;
    private final NullableTimeStampMilliVector output;
    private final NullableTimeStampMilliVector.Mutator outputMutator;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    /**
     * For each output slot, the number of rows skipped just before the value written there.
     */
    protected final SimpleIntVector deltas;
    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    /**
     * One byte per dictionary id; passesFilter treats 1 as passing.
     */
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    private RLEBPDecoder valuesDecoder;
    private int outputIndex;

    /**
     * Mode of the current DL block as returned by readNextBlock; the write step dispatches on it.
     */
    private int currentDLMode;
    private int totalDLCount; // Total number of entries in the current DL block
    private int dlCount; // Remaining number of entries to be read from the current DL block
    /**
     * The one level shared by every row of an RLE DL block; 0 makes the whole run null.
     */
    private int rleDLValue;
    /**
     * Filled by unpack, which returns how many DL values it wrote.
     */
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize; // Number of values in decoded packed block
    private int unpackedDLValuesIndex; // Position in unpackedDLValues

    /**
     * This counter lets writeFromPacked skip a trailing run of nulls in one step without touching
     * the id decoder.
     */
    private int remainingNonNullCount; // Remaining number of non-null values in current packed DL block

    private int currentValuesMode;
    private int totalValuesCount; // Total number of entries in the current Values block
    private int valuesCount; // Remaining number of entries to be decoded to complete current Values block
    /**
     * The dictionary id repeated across an RLE id block.
     */
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    /**
     * Next unread id in unpackedValues; reset whenever a new packed id block is loaded.
     */
    private int unpackedValuesIndex;

    /**
     * Rows seen since the last written value, carried across blocks and across read calls.
     */
    protected int currentDelta;

    public TimeStampMilliBetweenOC96FilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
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
        // The id decoder for this page; checkNotNull fails construction when the page provides
        // none.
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
        // The batch limit is fixed at construction, so changing it is rejected.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex){
        // Writing starts at the caller's index, so several pages can fill one batch.
        this.outputIndex = startOutputIndex;
        try {
            while(remainingToProduce() > 0) {
                timer.startBlock();
                // A new DL block is loaded only when the current one is fully consumed; otherwise
                // the loop resumes the partly written block left by the last call.
                if (dlCount == 0) {
                    if (!pageBlockIterator.hasNextBlock()) {
                        // With no blocks left, the current index is returned; if it equals
                        // startOutputIndex, the caller treats the page as done.
                        break;
                    }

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
                }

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
            // Any decoding failure is rethrown with the column description and the output index
            // where it happened.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
        }
    }

    private void readFromRLE() {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // In an RLE block, all totalDLCount rows share rleDLValue, so nothing is unpacked.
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

        // Summing the levels counts the non-null rows, treating each level as 0 or 1 as the write
        // loops do; levels 1,0,1,1 give 3.
        int nonNullCount = 0;
        for (int i = 0 ; i < totalDLCount; i++) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            if (remainingNonNullCount > 0) {
                readFromValuesDecoderIfRequired();
                // n is bounded by the DL rows left, the ids left in the current id block and the
                // room left in the batch; with dlCount 8, valuesCount 5 and 3 slots left, n is 3.
                int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: // RLE
                        // In an RLE id run every row has the same id, so the filter check and the
                        // dictionary offset are computed once for the whole run.
                        boolean filterOnRLEValue = passesFilter(rleValuesValue);
                        int offset = 0;
                        if (filterOnRLEValue) {
                            offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        }
                        for (int i = 0; i < n; i++) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            // A null row has dl 0, so it subtracts nothing here or from
                            // valuesCount; only non-null rows use up an id.
                            remainingNonNullCount -= dl;
                            if (dl == 1 && filterOnRLEValue) {
                                ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            } else {
                                // Null rows and rows that fail the filter both add to the pending
                                // delta.
                                currentDelta++;
                            }
                            valuesCount -= dl;
                        }
                        break;
                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        for (int i = 0; i < n; i++) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            // In packed id mode, an id is taken from unpackedValues only for a
                            // non-null row.
                            if (dl == 1) {
                                remainingNonNullCount--;
                                int value = unpackedValues[unpackedValuesIndex];
                                unpackedValuesIndex++;
                                valuesCount--;
                                if (passesFilter(value)) {
                                    offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, value, outputMutator);
                                    ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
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
            } else { // remainingNonNullCount == 0
                // Every DL entry left in this block is null, so up to n rows are skipped at once;
                // with 6 nulls left and 4 slots free, the delta grows by 4 and 2 nulls remain for
                // the next call.
                int n = Math.min(remainingToProduce(), dlCount);
                // When assertions are on, this checks that the rows being skipped really have
                // level 0.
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
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // An RLE run with level 0 is all nulls: the whole run goes into the delta and no ids are
        // read, whatever room is left in the batch.
        if (rleDLValue == 0) {
            currentDelta += dlCount;
            dlCount = 0;
            return;
        }
        // Every row of a non-zero RLE run is non-null, so each row uses up one id.
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();
            int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: // RLE
                    boolean filterOnRLEValue = passesFilter(rleValuesValue);
                    int offset = 0;
                    if (filterOnRLEValue) {
                        offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        // The same dictionary value is written n times; the first copy gets the
                        // accumulated delta and each later copy gets 0.
                        for (int i = 0; i < n; i++) {
                            ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        }
                    } else {
                        // A failing id run skips all n rows at once.
                        currentDelta += n;
                    }
                    valuesCount -= n;
                    break;
                case RLEBPDecoder.MODE_PACKED: // bit-packed
                    for (int i = 0; i < n; i++) {
                        int dictionaryId = unpackedValues[unpackedValuesIndex];
                        unpackedValuesIndex++;
                        valuesCount--;
                        if (passesFilter(dictionaryId)) {
                            offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, dictionaryId, outputMutator);
                            ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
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

    /**
     * The next id block is loaded only when the current one is used up; otherwise decoding
     * continues mid-block from where the last call stopped.
     */
    private void readFromValuesDecoderIfRequired() throws IOException {
        if (valuesCount > 0) {
            return;
        }

        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;
        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
                // Packed ids are unpacked all at once into unpackedValues and then read from index
                // 0.
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    private boolean passesFilter(int dictionaryId) {
        // checkElementIndex throws when the id is not below the filter buffer's capacity, that is,
        // the number of dictionary entries.
        Preconditions.checkElementIndex(dictionaryId, dictionaryFilterResults.capacity(), "dictionary id");
        return dictionaryFilterResults.getByte(dictionaryId) == 1;
    }

    /**
     * Free slots left in the batch; every loop here stops when this reaches 0.
     */
    private int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        return ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }

    @Override
    public void close() throws Exception {
        // Only the page block iterator is closed here; the dictionary buffers, filter results and
        // deltas passed in are left open.
        AutoCloseables.close(pageBlockIterator);
    }
}
