package com.minenor.interfaces;

/**
 * A list screen that shows its empty view when it holds no items.
 */
public interface EmptyList {
    void toggleEmptyView();
}
