// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.db;

import java.util.List;

public interface ContentProviderUtil<T> {

    int insert(T obj);

    boolean bulkInsert(List<T> objs);

    boolean update(T obj, int id);

    boolean update(T obj, String key, String value);

    boolean update(T obj, List<String> keys, List<String> values);

    T get(int id);

    T get(String key, String value);

    T get(List<String> keys, List<String> values);

    List<T> getAll();

    List<T> getAll(String sortOrder);

    List<T> getList(String key, String value);

    List<T> getList(String key, String value, String sortOrder);

    List<T> getList(List<String> keys, List<String> values);

    List<T> getList(List<String> keys, List<String> values, String sortOrder);

    boolean delete(int id);

    boolean delete(String key, String value);

    boolean deleteAll();
}
