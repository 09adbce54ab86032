/*
 * Contract for adapters that append a batch of elements and report an int count.
 */
package ru.zendavex.adapter;

import java.util.Collection;

public interface Appender<T> {

    public int addAll(Collection<? extends T> elements);

}
