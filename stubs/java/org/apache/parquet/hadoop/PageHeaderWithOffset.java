/*
 * Stand-in for org.apache.parquet.hadoop.PageHeaderWithOffset, which parquet-hadoop 1.9.0 lacks;
 * only the members this project calls.
 */
package org.apache.parquet.hadoop;

import org.apache.parquet.format.PageHeader;

/**
 * A page's header together with the file offset where the page's data starts, right after the
 * header.
 */
public final class PageHeaderWithOffset {

  private final PageHeader pageHeader;
  private final long offset;

  public PageHeaderWithOffset(PageHeader pageHeader, long offset) {
    this.pageHeader = pageHeader;
    this.offset = offset;
  }

  public PageHeader getPageHeader() {
    return pageHeader;
  }

  public long getOffset() {
    return offset;
  }
}
