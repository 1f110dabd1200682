/*
 * Keeps entries in a doubly linked list of Nodes in insertion order, found by a linear scan, so
 * lookups and removals cost O(n). Each iterator handed out is registered in a weak map, and remove
 * notifies each live one before unlinking the node, so an iteration survives removals made during
 * it. The weak keys let iterators that are dropped be garbage collected without being
 * unregistered. The ascending and descending iterators share BaseIterator with the link directions
 * swapped. ListenableIterator reads the live links instead, so it also sees entries appended after
 * it was created.
 */
package support.iterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * LinkedList, which pretends to be a map and supports modifications during iterations.
 * It is NOT thread safe.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * Package-private, unlike end; eldest() returns it as well.
     */
    Node<K, V> start;
    private Node<K, V> end;
    /**
     * Only the keys matter; the Boolean values are placeholders.
     */
    private WeakHashMap<ModificationListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    private int size = 0;

    @Nullable
    protected Node<K, V> find(K key) {
        Node<K, V> node = start;
        // Compares keys with equals, so key types need a matching equals.
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Checks for no duplicate key; putIfAbsent does that before calling it. An AscendingIterator
     * created earlier stops at its recorded end and never reaches the node appended here.
     */
    protected Node<K, V> append(@NonNull K key, @NonNull V v) {
        Node<K, V> newNode = new Node<>(key, v);
        size++;
        // An empty list has no end, so the new node becomes both start and end.
        if (end == null) {
            start = newNode;
            end = start;
            return newNode;
        }

        end.next = newNode;
        newNode.prev = end;
        end = newNode;
        return newNode;
    }

    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        Node<K, V> entry = find(key);
        if (entry != null) {
            // The existing value is kept and returned. Since values are non-null, a null return
            // means the entry was added.
            return entry.value;
        }
        append(key, v);
        return null;
    }

    @NonNull
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // Starts at the newest node and stops after the eldest.
        DescendingIterator<K, V> iterator = new DescendingIterator<>(end, start);
        iterators.put(iterator, false);
        return iterator;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) obj;
        // Unequal sizes rule out equality without walking either list.
        if (size() != map.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            // Node.equals compares key and value pairwise in list order, so the same entries added
            // in a different order make the maps unequal.
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    /**
     * Returns an entry in the map that has been there for the longest time.
     *
     * @return First entry in the map
     */
    @Nullable
    public Map.Entry<K, V> eldest() {
        return start;
    }

    @NonNull
    public SafeIterableMap<K, V>.ListenableIterator newForwardIterator() {
        ListenableIterator iterator = new ListenableIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Returns an entry in the map that has been added most recently
     *
     * @return Last entry in the map
     */
    @Nullable
    public Map.Entry<K, V> newest() {
        return end;
    }

    @Override
    public int hashCode() {
        // Sums the entry hashes in any order, so maps that equals accepts always hash alike. The
        // loop registers an iterator like any other iteration.
        int h = 0;
        for (Map.Entry<K, V> entry : this) {
            h += entry.hashCode();
        }
        return h;
    }

    @NonNull
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<>(start, end);
        iterators.put(iterator, false);
        return iterator;
    }

    @Nullable
    public V remove(@NonNull K key) {
        Node<K, V> toRemove = find(key);
        if (toRemove == null) {
            return null;
        } else {
            size--;
            // Listeners run before unlinking because they still read the removed node's prev and
            // next to move past it.
            if (!iterators.isEmpty()) {
                for (ModificationListener<K, V> iter : iterators.keySet()) {
                    iter.onNodeRemoved(toRemove);
                }
            }

            // Relinks the neighbours; a missing prev or next means the node was start or end, so
            // that field moves instead.
            if (toRemove.prev != null) {
                toRemove.prev.next = toRemove.next;
            } else {
                start = toRemove.next;
            }

            if (toRemove.next != null) {
                toRemove.next.prev = toRemove.prev;
            } else {
                end = toRemove.prev;
            }

            // Clears the links so the detached node no longer points into the list.
            toRemove.next = null;
            toRemove.prev = null;
            return toRemove.value;
        }
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next().toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    interface ModificationListener<K, V> {
        void onNodeRemoved(@NonNull Node<K, V> node);
    }

    /**
     * cursor is the next node to return and end is the last one. advance() moves with forward,
     * while backward steps back toward cursor.
     */
    private static abstract class BaseIterator<K, V> implements Iterator<Map.Entry<K, V>>, ModificationListener<K, V> {
        /**
         * cursor is the node next() will return; end is the last node this iterator will visit.
         */
        Node<K, V> cursor;
        Node<K, V> end;

        BaseIterator(Node<K, V> cursor, Node<K, V> end) {
            this.end = end;
            this.cursor = cursor;
        }

        abstract Node<K, V> backward(Node<K, V> node);

        abstract Node<K, V> forward(Node<K, V> node);

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            Node<K, V> result = cursor;
            // The next node is found before returning, so removing the returned node afterwards
            // does not disturb the walk.
            cursor = advance();
            return result;
        }

        private Node<K, V> advance() {
            // A null end marks an iterator that onNodeRemoved has already finished.
            if (cursor == end || end == null) {
                return null;
            }
            return forward(cursor);
        }

        @Override
        public void onNodeRemoved(@NonNull Node<K, V> entry) {
            // The only node left to visit was removed, so the iterator is done.
            if (end == entry && entry == cursor) {
                cursor = null;
                end = null;
            }

            if (end == entry) {
                // The removed node was the last one to visit, so the stopping point moves one step
                // back.
                end = backward(end);
            }

            if (cursor == entry) {
                // Skips the removed node while its links are still intact: with A, B, C and cursor
                // B, removing B moves cursor to C.
                cursor = advance();
            }
        }
    }

    static class AscendingIterator<K, V> extends BaseIterator<K, V> {
        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.next;
        }
    }

    static class Node<K, V> implements Map.Entry<K, V> {
        /**
         * Key and value are final; setValue throws instead of changing an entry.
         */
        @NonNull final K key;
        @NonNull final V value;
        @Nullable Node<K, V> prev;
        @Nullable Node<K, V> next;

        Node(@NonNull K key, @NonNull V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node entry = (Node) obj;
            return key.equals(entry.key) && value.equals(entry.value);
        }

        @NonNull
        @Override
        public K getKey() {
            return key;
        }

        @NonNull
        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // Follows the Map.Entry hash rule of key hash XOR value hash.
            return key.hashCode() ^ value.hashCode();
        }

        @NonNull
        @Override
        public V setValue(@NonNull V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {

        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            // Directions are swapped, so moving forward follows prev links from newest to eldest.
            return node.next;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.prev;
        }
    }

    private class ListenableIterator implements Iterator<Map.Entry<K, V>>, ModificationListener<K, V> {
        private Node<K, V> cursor;
        /**
         * cursor is the node last returned; while isBeforeStart is true nothing has been returned
         * yet.
         */
        private boolean isBeforeStart = true;

        ListenableIterator() {
        }

        @Override
        public void onNodeRemoved(@NonNull Node<K, V> entry) {
            if (entry == cursor) {
                // Steps back so next() lands after the removed node: with A, B, C and B returned,
                // removing B leaves cursor A, whose next is now C. Removing the first node resets
                // to before the start.
                cursor = cursor.prev;
                isBeforeStart = cursor == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (isBeforeStart) {
                // Reads start live, so an iterator created on an empty map still sees the first
                // appended entry.
                return start != null;
            }
            // Reads cursor.next live, so entries appended during the iteration are still visited.
            return cursor != null && cursor.next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (isBeforeStart) {
                isBeforeStart = false;
                cursor = start;
            } else {
                cursor = cursor != null ? cursor.next : null;
            }
            return cursor;
        }
    }

}
