/*
 * Describes one row group: its ordinal ID, its row count, and the column chunk metadata for each
 * column that was loaded.
 */
package com.quarinex.parquet.reader.metadata;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class RowGroupMetadata {

  private final ImmutableList<FullColumnDescriptor> columns;
  private final RowGroupID id;
  private final int rowCount;
  private final Map<FullColumnDescriptor,ColumnMetadata> columnChunks;

  public RowGroupMetadata(RowGroupID id, int rowCount, Map<FullColumnDescriptor,ColumnMetadata> columnChunks) {
    this.id = id;
    this.rowCount = rowCount;
    // Column order follows the map's iteration order; with the ImmutableMap built in
    // RowGroups.from that is the footer's chunk order.
    this.columns = ImmutableList.copyOf(columnChunks.keySet());
    this.columnChunks = columnChunks;
  }

  public RowGroupID getId() {
    return id;
  }

  public int getRowCount() {
    return rowCount;
  }

  public ColumnMetadata getColumnChunk(FullColumnDescriptor column) {
    // Columns skipped as not required are absent from the map and make this throw
    // IllegalArgumentException.
    return Maps.getOrFail(column, columnChunks);
  }

  public List<FullColumnDescriptor> getColumns() {
    return columns;
  }

}
