/*
 * Decodes one dictionary-encoded data page of a nullable string column and writes only the rows
 * whose dictionary id passes a filter that was computed once per id. Definition levels and
 * dictionary ids each arrive as runs that are either run-length or bit-packed. read walks the
 * definition-level runs, and for non-null rows it pulls ids from the id runs on demand and checks
 * each id's byte in dictionaryFilterResults. Passing values are copied from the dictionary to the
 * output at outputIndex, and the number of rows skipped since the last copy goes into deltas. All
 * decoding state lives in fields, so a run cut short by a full batch resumes on the next read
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

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;

public class VarCharBetweenCOFilteringDictionaryPageReader extends PageReader
{
    private final PageBlockIterator pageBlockIterator;
    private final NullableVarCharVector output;
    private final NullableVarCharVector.Mutator outputMutator;

    private final int maxEvalCount;
    private final ReaderTimer timer;
    protected final SimpleIntVector deltas;

    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    /**
     * Yields runs of dictionary ids only for non-null rows; nulls consume no id.
     */
    private RLEBPDecoder valuesDecoder;

    private int outputIndex;

    // Definition Level decoding state
    private int currentDLMode;
    private int totalDLCount;
    /**
     * Definition levels left in the current run; 0 means the next run must be fetched before
     * writing.
     */
    private int dlCount;
    private int rleDLValue;
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Levels equal to 1 still unread in the current packed run. Once this reaches 0 the rest of
     * the run is null, so no ids need decoding.
     */
    private int remainingNonNullCount;

    // Dictionary Id decoding state
    private int currentValuesMode;
    private int totalValuesCount;
    /**
     * Ids left in the current id run. readFromValuesDecoderIfRequired loads the next run only when
     * this is 0.
     */
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;

    /**
     * Rows skipped since the last emitted value, handed in and read back by the column reader so
     * the count carries across pages.
     */
    protected int currentDelta;

    public VarCharBetweenCOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                          ArrowBuf dictionaryFilterResults,
                                                          NullableVarCharVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer)
    {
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
    public void setCurrentDelta(int currentDelta)
    {
        this.currentDelta = currentDelta;
    }

    @Override
    public int getCurrentDelta()
    {
        return currentDelta;
    }

    @Override
    public void setMaxEvalCount(int maxEvalCount)
    {
        // A filtered reader's batch limit is fixed at construction, so changing it is rejected.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex)
    {
        // Resumes from startOutputIndex and returns the index after the last value written. An
        // unchanged return means nothing more could be produced from this page.
        this.outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A new level run is fetched only when the previous one is fully consumed;
                // otherwise a run left over from the last call continues.
                if (dlCount == 0) {
                    if (!pageBlockIterator.hasNextBlock()) {
                        break;
                    }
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
            // Any decoding failure is wrapped with the column description and the output index
            // reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
        }
        return outputIndex;
    }

    private void readFromRLE()
    {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    /**
     * The non-null count is the sum of the levels, since levels here are 0 or 1; for example,
     * levels [1, 0, 1, 1] give remainingNonNullCount 3.
     */
    private void readFromPacked() throws IOException
    {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
        // initialize remainingNonNullCount
        int nonNullCount = 0;
        for (int i = 0; i < totalDLCount; ++i) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException
    {
        while (true) {
            if (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
                if (remainingNonNullCount > 0) {
                    readFromValuesDecoderIfRequired();
                    // n bounds the level entries handled in this pass by levels left, ids left and
                    // batch room. Example: dlCount 10, valuesCount 4, room 100 gives n 4. Even if
                    // all 4 rows are non-null, no id run is overrun, and at most 4 values are
                    // written.
                    int n = Math.min(Math.min(dlCount,  valuesCount), remainingToProduce());
                    switch (currentValuesMode) {
                        case RLEBPDecoder.MODE_RLE: {
                            // All rows in an id run share one id, so its filter byte is checked
                            // once and the offset is looked up only if it passes.
                            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                            int offset = 0;
                            if (filterOnRLEValue) {
                                offset =  DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                            }
                            for (int i = 0; i < n; i++) {
                                int dl = unpackedDLValues[unpackedDLValuesIndex];
                                unpackedDLValuesIndex++;
                                // A null row has level 0, so it consumes neither a non-null slot
                                // nor an id; a non-null row consumes one of each.
                                remainingNonNullCount -= dl;
                                if (dl == 1 && filterOnRLEValue) {
                                    ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                    deltas.set(outputIndex, currentDelta);
                                    tracer.skippedRecords(currentDelta);
                                    currentDelta = 0;
                                    outputIndex++;
                                } else {
                                    // Both null rows and rejected values count as skipped rows.
                                    currentDelta++;
                                }
                                valuesCount -= dl;
                            }
                        }
                        break;
                        case RLEBPDecoder.MODE_PACKED: {
                            for (int i = 0; i < n; i++) {
                                int dl = unpackedDLValues[unpackedDLValuesIndex];
                                unpackedDLValuesIndex++;
                                if (dl == 1) {
                                    remainingNonNullCount--;
                                    final int value = unpackedValues[unpackedValuesIndex];
                                    unpackedValuesIndex++;
                                    valuesCount--;
                                    if (dictionaryFilterResults.getByte(value) == 1) {
                                        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                                        ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                        deltas.set(outputIndex, currentDelta);
                                        tracer.skippedRecords(currentDelta);
                                        currentDelta = 0;
                                        outputIndex++;
                                    } else {
                                        currentDelta++;
                                    }
                                } else {
                                    // A null row consumes no id and is counted as skipped.
                                    currentDelta += 1;
                                }
                            }
                        }
                        break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                    }
                    // dlCount counts level entries, including nulls, so it drops by n regardless
                    // of how many values were written.
                    dlCount -= n;
                } else {
                    // No need to read Dictionary Ids.
                    int n = Math.min(remainingToProduce(), dlCount);
                    if (AssertionUtil.ASSERT_ENABLED) {
                        for (int i = 0; i < n; ++i) {
                            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
                        }
                    }
                    currentDelta += n;
                    dlCount -= n;
                    unpackedDLValuesIndex += n;
                }
            }
            else {
                break;
            }
        }

        // A negative count here would mean a pass consumed more levels or ids than its run held.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException
    {
        // A level run of 0 is a run of nulls. The whole run is added to the delta at once,
        // whatever room the batch has, since nothing is written.
        if (rleDLValue == 0) {
            currentDelta += dlCount;
            dlCount = 0;
            return;
        }
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();
            // Every row in this level run is non-null, so n is bounded by ids left, levels left
            // and batch room, and each handled row consumes one id.
            int n = Math.min(Math.min(dlCount,  valuesCount), remainingToProduce());
            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: {
                    // With one shared id, the n rows are either all copied or all added to the
                    // delta in one step.
                    boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    int offset = 0;
                    if (filterOnRLEValue) {
                        offset =  DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        for (int i = 0; i < n; i++) {
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        }
                    }
                    else {
                        currentDelta += n;
                    }
                    valuesCount -= n;
                }
                break;
                case RLEBPDecoder.MODE_PACKED: {
                    for (int i = 0; i < n; i++) {
                        final int dictionaryId = unpackedValues[unpackedValuesIndex];
                        unpackedValuesIndex++;
                        valuesCount--;
                        // The id indexes the per-entry filter bytes built by the column reader,
                        // and only passing ids pay for the offset lookup and copy.
                        if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        } else {
                            currentDelta += 1;
                        }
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

    private void readFromValuesDecoderIfRequired() throws IOException
    {
        // A run partly consumed in an earlier pass or read call is kept, so ids are never dropped
        // at a batch boundary.
        if (valuesCount > 0) {
            return;
        }
        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;
        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE:
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                break;
            case RLEBPDecoder.MODE_PACKED:
                valuesDecoder.unpack(unpackedValues);
                // The packed index restarts at 0 with each new run, because unpack refills the
                // array from its start.
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    /**
     * Room left in the batch; both write paths stop when it reaches 0.
     */
    private int remainingToProduce()
    {
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState()
    {
        // The snapshot of both decoders' run state is used for diagnostics; levels use a bit width
        // of 1, and ids use the decoder's width.
        return ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }

    @Override
    public void close() throws Exception
    {
        // Only the page's own block iterator is closed here. The dictionary, lookup and filter
        // buffers are passed in, and the column reader closes the lookup and filter buffers.
        AutoCloseables.close(pageBlockIterator);
    }
}
