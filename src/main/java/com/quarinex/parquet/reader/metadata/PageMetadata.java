/*
 * Holds one data page's position within its column chunk, its value and null counts, byte interval
 * and statistics. RowGroups sets firstValueIndex to the number of values in all earlier data pages
 * of the same chunk, so pages holding 100 and 50 values start at 0 and 100.
 */
package com.quarinex.parquet.reader.metadata;

import org.apache.parquet.format.PageHeader;

public final class PageMetadata {

  private final int firstValueIndex;
  private final int valueCount;
  /**
   * Taken from the page statistics' null count, narrowed to int.
   */
  private final int nullCount;
  private final Interval pageData;
  private final Stats pageStats;
  private final PageHeader pageHeader;

  public PageMetadata(int firstValueIndex, int valueCount, int nullCount, Interval pageData, Stats pageStats, PageHeader pageHeader) {
    super();
    this.firstValueIndex = firstValueIndex;
    this.valueCount = valueCount;
    this.nullCount = nullCount;
    this.pageData = pageData;
    this.pageStats = pageStats;
    this.pageHeader = pageHeader;
  }

  public int getFirstValueIndex() {
    return firstValueIndex;
  }

  public Stats getPageStats() {
    return pageStats;
  }

  public int getValueCount() {
    return valueCount;
  }

  public int getNullCount() {
    return nullCount;
  }

  public Interval getPageData() {
    return pageData;
  }

  public PageHeader getPageHeader() {
    return pageHeader;
  }

  @Override
  public String toString() {
    return "PageMetadata [firstValueIndex=" + firstValueIndex + ", valueCount=" + valueCount + ", nullCount="
        + nullCount + ", pageData=" + pageData + ", pageStats=" + pageStats + "]";
  }

}
