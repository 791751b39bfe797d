/*
 * Indexes values by key in a TreeMap, so keys() iterates in ascending key order and each key holds
 * its values in insertion order.
 */
package kd.tmc.fca.common.compare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * 比对数据索引：按键有序保存，一个键下可挂多个值
 */
public class BPlusTree<K extends Comparable<K>, V> {

    private final TreeMap<K, List<V>> nodes = new TreeMap<>();

    public void insert(K key, V value) {
        // A repeated key appends to that key's list and never replaces earlier values.
        nodes.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * @return 键下的全部值，键不存在时为空列表
     */
    public List<V> search(K key) {
        // A TreeMap with natural ordering throws on a null key, so null is answered with an empty
        // list first.
        if (key == null) {
            return Collections.emptyList();
        }
        return nodes.getOrDefault(key, Collections.emptyList());
    }

    public Iterable<K> keys() {
        return nodes.keySet();
    }
}
