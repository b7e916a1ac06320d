package com.minenor.repository;

/**
 * Generic interface for Repository Classes
 */
public interface Repository<T> {
}
