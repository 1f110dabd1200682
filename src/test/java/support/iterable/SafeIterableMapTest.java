/*
 * Checks SafeIterableMap, an insertion-ordered map. Its iterators keep walking correctly while
 * entries are removed, and its forward iterator also reaches entries added after it was made. map
 * builds one entry per letter. walk drives any iterator, removes a chosen key at each listed step,
 * and returns the order of the keys it visited, so each case reads as a short string.
 */
package support.iterable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Iterator;
import java.util.Map;

public class SafeIterableMapTest {

    private static SafeIterableMap<String, Integer> map(String keys) {
        SafeIterableMap<String, Integer> map = new SafeIterableMap<>();
        for (char key : keys.toCharArray()) {
            // The value is the letter's place in the alphabet: 'c' gives 99 - 97 + 1 = 3.
            // putIfAbsent keeps the first value if a letter repeats.
            map.putIfAbsent(String.valueOf(key), key - 'a' + 1);
        }
        return map;
    }

    /** Walks the iterator, removing the key named after each visited key, and returns the visited keys. */
    private static String walk(SafeIterableMap<String, Integer> map, Iterator<Map.Entry<String, Integer>> iterator, String visited, String removed) {
        StringBuilder keys = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            keys.append(key);
            // visited and removed are paired by index: with "b" and "c", reaching b removes c, so
            // an ascending walk over abcd visits abd.
            int at = visited.indexOf(key);
            if (at >= 0) {
                map.remove(String.valueOf(removed.charAt(at)));
            }
        }
        return keys.toString();
    }

    @Test
    public void putIfAbsentKeepsExistingAndRemoveUnlinks() {
        SafeIterableMap<String, Integer> map = map("ab");
        assertEquals(Integer.valueOf(1), map.putIfAbsent("a", 9));
        assertNull(map.putIfAbsent("c", 3));
        assertEquals("[a=1, b=2, c=3]", map.toString());

        assertEquals(Integer.valueOf(1), map.remove("a"));
        assertNull(map.remove("a"));
        assertEquals(2, map.size());
        assertEquals("b", map.eldest().getKey());
        assertEquals("c", map.newest().getKey());
        map.remove("b");
        map.remove("c");
        assertNull(map.eldest());
        assertNull(map.newest());
    }

    @Test
    public void iteratorsWalkBothWaysAndForwardSeesAdditions() {
        SafeIterableMap<String, Integer> map = map("abc");
        assertEquals("abc", walk(map, map.iterator(), "", ""));
        assertEquals("cba", walk(map, map.descendingIterator(), "", ""));

        Iterator<Map.Entry<String, Integer>> forward = map.newForwardIterator();
        Iterator<Map.Entry<String, Integer>> ascending = map.iterator();
        // Added after both iterators exist: the forward one reaches d, while the ascending one
        // stops at c.
        map.putIfAbsent("d", 4);
        assertEquals("abcd", walk(map, forward, "", ""));
        assertEquals("abc", walk(map, ascending, "", ""));
    }

    @Test
    public void iteratorsStayCorrectWhileEntriesAreRemoved() {
        // iterator, key at which one is removed, removed key, keys visited
        String[][] cases = {
            {"ascending", "b", "c", "abd"}, // the next entry
            {"ascending", "b", "d", "abc"}, // the last entry
            {"ascending", "c", "d", "abc"}, // the only entry left
            {"descending", "c", "b", "dca"},
            {"descending", "b", "a", "dcb"},
            {"forward", "b", "b", "abcd"}, // the current entry
            {"forward", "a", "a", "abcd"}, // the current, first entry
            {"forward", "b", "c", "abd"},
        };
        for (String[] c : cases) {
            // A fresh four-entry map per case keeps one case's removal from leaking into the next,
            // so every case ends with three entries.
            SafeIterableMap<String, Integer> map = map("abcd");
            Iterator<Map.Entry<String, Integer>> iterator = c[0].equals("ascending") ? map.iterator()
                    : c[0].equals("descending") ? map.descendingIterator() : map.newForwardIterator();
            assertEquals(String.join(" ", c), c[3], walk(map, iterator, c[1], c[2]));
            assertEquals(3, map.size());
        }
    }

    @Test
    public void equalsHashCodeAndToStringFollowOrderedEntries() {
        assertEquals(map("ab"), map("ab"));
        // The hash codes match for both orders while the maps are unequal, because equals compares
        // entries in order.
        assertEquals(map("ab").hashCode(), map("ba").hashCode());
        assertNotEquals(map("ab"), map("ba"));
        assertNotEquals(map("ab"), map("abc"));
        // A map is not equal to a string, even one that matches its toString.
        assertFalse(map("ab").equals("[a=1, b=2]"));
        assertEquals("[]", map("").toString());
    }
}
