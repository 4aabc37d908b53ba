/*
 * maxPrefix() returns the value of the longest key that is a prefix of the input: with keys "ab"
 * and "abc", "abcd" gets the "abc" value.
 */
package com.evbetia.player.util;

import java.util.Map;

import org.trie4j.patricia.MapPatriciaTrie;

public class PrefixTrie<T> {

	public MapPatriciaTrie<T> prefixTree = new MapPatriciaTrie<>();

	public PrefixTrie(Map<String, T> mappings) {
		for (Map.Entry<String, T> entry : mappings.entrySet()) {
			prefixTree.insert(entry.getKey(), entry.getValue());
		}
	}

	public T maxPrefix(String value) {
		return prefixTree.lookupMaxPrefixValue(value);
	}
}
