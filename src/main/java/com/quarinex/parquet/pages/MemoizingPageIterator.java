/*
 * Each getter fetches from the delegate on the first call after next and returns the cached object
 * after that; close is forwarded as is.
 */
package com.quarinex.parquet.pages;

import com.quarinex.parquet.reader.metadata.PageMetadata;

import java.io.IOException;

/**
 * A PageReaderIterator wrapper which memoizes metadata, dictionaries and pages for reuse. This implementation is
 * useful when performing filtered reads, as getMetadata will be called in filter evaluation, then
 * getPage, getDictionaryPage and getMetadata will be called by PageIterator and its friends.
 */
public class MemoizingPageIterator implements PageReaderIterator {
  private final PageReaderIterator delegate;

  private PageMetadata metadata;
  private Page page;
  private DictionaryPage dictionary;

  public MemoizingPageIterator(PageReaderIterator delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean next() throws IOException {
    // The dictionary is not cleared here, so it is fetched from the delegate at most once for this
    // iterator's lifetime.
    page = null;
    metadata = null;
    return delegate.next();
  }

  @Override
  public PageMetadata getMetadata() {
    if (this.metadata == null) {
      this.metadata = delegate.getMetadata();
    }
    return this.metadata;
  }

  @Override
  public Page getPage() throws IOException {
    if (this.page == null) {
      // Caching matters because IncrementalPageReaderIterator gives up its page buffer on the
      // first getPage and fails a second call.
      this.page = delegate.getPage();
    }
    return this.page;
  }

  @Override
  public DictionaryPage getDictionaryPage() throws IOException {
    if (this.dictionary == null) {
      this.dictionary = delegate.getDictionaryPage();
    }
    return this.dictionary;
  }

  @Override
  public void close() throws Exception {
    delegate.close();
  }


}
