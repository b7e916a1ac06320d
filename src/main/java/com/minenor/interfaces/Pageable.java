package com.minenor.interfaces;

/**
 * A list screen that loads its items page by page.
 */
public interface Pageable {
    void getNextPage();
}
