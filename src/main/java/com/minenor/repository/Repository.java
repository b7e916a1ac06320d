/*
 * Generic repository contract returning lists selected by an int criteria with a JSON
 * specification, or by user kind and offset.
 */
package com.minenor.repository;

import org.json.JSONObject;

import java.util.List;

/**
 * Generic interface for Repository Classes
 */
public interface Repository<T> {

    List<T> mosaicQuery(int criteria, JSONObject specification);

    List<?> userKindQuery(UserRepository.KIND kind, int offset);
}
