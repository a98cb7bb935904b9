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
import com.quarinex.parquet.reader.filter.IntEqFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class IntEqFilteringPageReader extends PageReader {


  final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(IntEqFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

    private final PageBlockIterator pageBlockIterator;
    private final NullableIntVector values;
    private final NullableIntVector.Mutator valuesMutator;
    private final IntEqFilter filter;
    private final ColumnDecodingTracer tracer;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    protected final SimpleIntVector deltas;
    protected int outputIndex;

    private int currentMode;
    private int totalDLCount;
    protected int dlCount;
    protected int currentDelta;
    private int rleDLValue;

    protected final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;

    public IntEqFilteringPageReader(IntEqFilter filter, PageBlockIterator pageBlockIterator,
                               NullableIntVector values, int maxEvalCount, SimpleIntVector deltas,
                               Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
        return this.currentDelta;
    }

    @Override
    public int read(final int startOutputIndex) {
        this.outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                if (dlCount == 0) {
                    if (pageBlockIterator.hasNextBlock()) {
                        currentMode = pageBlockIterator.readNextBlock();
                        // Mode 0 is an RLE run, mode 1 a bit-packed run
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
            return outputIndex;
        } catch (IOException e) {
            throw new RuntimeException(String.format("Error decoding column %s at index %d.",
                    Describer.describe(values.getField()),
                    outputIndex),
                    e
            );
        }
    }

    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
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
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void writeFromPacked() {

        final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        final int start = this.filter.rangeStart;
        final int end = this.filter.rangeEnd;
        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableIntVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            ++unpackedDLValuesIndex;
            --dlCount;

            if (dl == 1) {
                final int offsetDelta = IntEqFilter.evaluate(underlying, offset,
                        start, end,
                        this.valuesMutator, outputIndex);
                if (offsetDelta > 0) {
                    this.deltas.set(outputIndex, this.currentDelta);
                    this.tracer.skippedRecords(this.currentDelta);
                    ++outputIndex;
                    offset += offsetDelta;
                    this.currentDelta = 0;
                } else {
                    offset -= offsetDelta;
                    ++this.currentDelta;
                }

            } else { // Null
                ++this.currentDelta;
            }
        }
        valuesDecoder.setValueOffset(offset);
    }

    private boolean canWrite() {
        return remainingToProduce() > 0 && dlCount > 0;
    }

    private void writeFromRLE() {

        final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        final int start = this.filter.rangeStart;
        final int end = this.filter.rangeEnd;

        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableIntVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();

        if (rleDLValue == 1) {  // For RLE, a single value represents count repeated values

            // Can be valid
            while (dlCount > 0 && remainingToProduce() > 0) {
                final int offsetDelta = IntEqFilter.evaluate(underlying, offset,
                        start, end,
                        valuesMutator, outputIndex);
                if (offsetDelta > 0) {
                    this.deltas.set(outputIndex, this.currentDelta);
                    this.tracer.skippedRecords(this.currentDelta);
                    ++outputIndex;
                    offset += offsetDelta;
                    this.currentDelta = 0;
                } else {
                    offset -= offsetDelta;
                    ++this.currentDelta;
                }
                --dlCount;
            }

        } else { // Nulls
            // Null, ignore
            this.currentDelta += dlCount;
            dlCount = 0;
        }

        valuesDecoder.setValueOffset(offset);
    }

    protected int remainingToProduce() {
        return this.maxEvalCount - this.outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        pageBlockIterator.close();
    }
}
