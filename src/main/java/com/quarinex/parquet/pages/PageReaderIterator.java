/*
 * Implemented both by raw readers and by wrappers that filter or cache while forwarding to another
 * iterator.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.metadata.PageMetadata;

import java.io.IOException;

/**
 * An input pages iterator that allows for incremental unseeking access to pages
 */
public interface PageReaderIterator extends AutoCloseable {

  /**
   * Progresses to the next page. This entity can assume "next" call will be called before the first read access. It
   * can be assumed that the initial call of "next" will load the first page.
   *
   * @return Whether there is a next page or not.
   * @throws IOException
   */
  public boolean next() throws IOException;

  /**
   * Get the metadata for the currently loaded page.
   * @return The current pages metadata(relative to start of file)
   */
  public PageMetadata getMetadata();

  /**
   * Decodes the page selected by the last successful next; the returned page owns its buffer.
   */
  public Page getPage() throws IOException;

  /**
   * Returns the column's dictionary page, independent of the current data page.
   */
  public DictionaryPage getDictionaryPage() throws IOException;
}
