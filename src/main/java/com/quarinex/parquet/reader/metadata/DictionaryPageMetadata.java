/*
 * Pairs a dictionary page's byte interval in the file with its parsed header; the value count is
 * read from the header's dictionary section.
 */
package com.quarinex.parquet.reader.metadata;

import org.apache.parquet.format.PageHeader;

public final class DictionaryPageMetadata {

  private final Interval pageData;
  private final PageHeader pageHeader;

  public DictionaryPageMetadata(Interval pageData, PageHeader pageHeader) {
    super();
    this.pageData = pageData;
    this.pageHeader = pageHeader;
  }

  public int getValueCount() {
    return pageHeader.getDictionary_page_header().getNum_values();
  }

  public Interval getPageData() {
    return pageData;
  }

  public PageHeader getPageHeader() {
    return pageHeader;
  }

}
