/*
 * Declares an AutoCloseable column filter that tests values and Stats and derives other
 * ParquetFilter instances, one of them bound to a BufferAllocator.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.exec.store.parquet.ParquetFilterIface;
import com.quarinex.parquet.reader.metadata.Stats;

import org.apache.arrow.memory.BufferAllocator;

public interface ParquetFilter extends ParquetFilterIface, AutoCloseable {

    boolean matches(Object columnValue);

    boolean mayMatch(Stats stats);

    ParquetFilter to96();

    ParquetFilter toCorrupt();

    ParquetFilter toPotentialCorrupt();

    /**
     * Redeclared so that close() throws no checked exception.
     */
    @Override
    void close();

    ParquetFilter withAllocator(BufferAllocator allocator);
}
