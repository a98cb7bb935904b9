/*
 * Immutable wrapper around an int ordinal. It has no equals or hashCode, so two instances compare
 * only by identity.
 */
package com.quarinex.parquet.reader.metadata;

/**
 * A row group's place in the footer, counted from 0.
 */
public final class RowGroupID {

  private final int ordinal;

  public RowGroupID(int ordinal) {
    this.ordinal = ordinal;
  }

  public int getOrdinal() {
    return ordinal;
  }
}
