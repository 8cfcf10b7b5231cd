/*
 * Bounded FIFO over a LinkedList, where index 0 is the oldest item. With capacity 2, offering a, b
 * and c leaves [b, c].
 */
package com.umeng.spm.ext;

import java.util.LinkedList;

/**
 * Keeps at most capacity items. offer appends at the end and, once full, drops the oldest item
 * from the front, so the last slot always holds the newest item.
 */
public class FixedSizeQueue<T> {
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<T>();

    public FixedSizeQueue(int capacity) {
        this.capacity = capacity;
    }

    public void offer(T item) {
        // capacity must be at least 1, because with 0 this calls removeFirst on an empty list,
        // which throws NoSuchElementException.
        if (items.size() >= capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public void setItem(int index, T item) {
        items.set(index, item);
    }
}
