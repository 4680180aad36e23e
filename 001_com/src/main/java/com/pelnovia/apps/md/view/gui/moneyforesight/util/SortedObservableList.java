/*
 * Every change goes through the private fire method, which sends the list data event matching the
 * change to each registered listener, so a JList using this as its model repaints the right rows.
 * add inserts in place by a linear scan; addAll and replaceAllWith append and re-sort the whole
 * list. The List view (get, size, iterator) and the ListModel view (getElementAt, getSize) read
 * the same backing list.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A collection kept in the order of its comparator that tells registered list data listeners of
 * every change, so a JList shown on it stays in step with the data.
 */
public final class SortedObservableList<E> extends AbstractList<E> implements ListModel<E> {
    private final List<E> items = new ArrayList<>();
    private final Comparator<? super E> comparator;
    private final EventListenerList listenerList = new EventListenerList();

    public SortedObservableList(Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    /**
     * Each accepted item ends up in the list, so it always returns true.
     */
    @Override
    public boolean add(E item) {
        int idx = 0;
        // The scan passes equal items too, so a new item goes after its equals: adding 3 to [1, 3,
        // 3, 5] stops at the 5 and inserts at index 3.
        while (idx < items.size() && comparator.compare(items.get(idx), item) <= 0) {
            idx++;
        }
        items.add(idx, item);
        fire(ListDataEvent.INTERVAL_ADDED, idx, idx);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return false;
        }
        // List.sort is stable, so items that compare equal keep their order from before the sort.
        items.addAll(newItems);
        items.sort(comparator);
        // One event over the whole range tells listeners to re-read every row.
        fire(ListDataEvent.CONTENTS_CHANGED, 0, items.size() - 1);
        return true;
    }

    /** Replaces all items with the given ones (none when null). */
    public void replaceAllWith(Collection<? extends E> newItems) {
        int oldSize = items.size();
        items.clear();
        // The removal event goes out before anything is added, so listeners see the list empty
        // between the two events; an empty old list sends none.
        if (oldSize > 0) {
            fire(ListDataEvent.INTERVAL_REMOVED, 0, oldSize - 1);
        }
        if (newItems != null && !newItems.isEmpty()) {
            items.addAll(newItems);
            items.sort(comparator);
            fire(ListDataEvent.INTERVAL_ADDED, 0, items.size() - 1);
        }
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E remove(int index) {
        E item = items.remove(index);
        fire(ListDataEvent.INTERVAL_REMOVED, index, index);
        return item;
    }

    @Override
    public boolean remove(Object item) {
        int idx = items.indexOf(item);
        if (idx < 0) {
            return false;
        }
        // Goes through remove(int) so the removal event is sent.
        remove(idx);
        return true;
    }

    /**
     * Removes every item except those at the given indices (none kept when null) and returns the
     * removed items in list order.
     */
    public List<E> removeExceptIndices(int[] indices) {
        List<E> kept = new ArrayList<>();
        List<E> removed = new ArrayList<>();
        // The indices are copied before sorting, leaving the caller's array untouched, and sorted
        // so binarySearch works; indices beyond the list or repeated are harmless.
        int[] keep = indices == null ? new int[0] : indices.clone();
        Arrays.sort(keep);
        for (int i = 0; i < items.size(); i++) {
            // With indices {2, 0} on four items, items 0 and 2 are kept and items 1 and 3 come
            // back removed.
            if (Arrays.binarySearch(keep, i) >= 0) {
                kept.add(items.get(i));
            } else {
                removed.add(items.get(i));
            }
        }
        if (!removed.isEmpty()) {
            // When nothing is removed the list and its listeners are left alone.
            replaceAllWith(kept);
        }
        return removed;
    }

    @Override
    public void clear() {
        // Removes every item with one removal event over the old range.
        replaceAllWith(null);
    }

    @Override
    public Iterator<E> iterator() {
        Iterator<E> it = items.iterator();
        return new Iterator<E>() {
            // Tracks the position of the last item returned so a removal event can name it.
            private int index = -1;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                index++;
                return it.next();
            }

            @Override
            public void remove() {
                it.remove();
                // After removing item i the following item moves down to i, so the position steps
                // back and the next call to next reports i again.
                fire(ListDataEvent.INTERVAL_REMOVED, index, index);
                index--;
            }
        };
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public E getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        listenerList.add(ListDataListener.class, l);
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
        listenerList.remove(ListDataListener.class, l);
    }

    private void fire(int type, int index0, int index1) {
        ListDataEvent event = new ListDataEvent(this, type, index0, index1);
        // getListeners returns a fresh array, so a listener that adds or removes listeners does
        // not disturb this loop.
        for (ListDataListener l : listenerList.getListeners(ListDataListener.class)) {
            switch (type) {
                case ListDataEvent.INTERVAL_ADDED: l.intervalAdded(event); break;
                case ListDataEvent.INTERVAL_REMOVED: l.intervalRemoved(event); break;
                // Every type other than an add or a removal, such as CONTENTS_CHANGED, goes to
                // contentsChanged.
                default: l.contentsChanged(event);
            }
        }
    }
}
