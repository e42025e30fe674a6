package com.zenbevio.renmerel.data;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's tags, each once, in the order they were first added.
 */
public class UserTagStore {
    private final Set<String> tags = new LinkedHashSet<>();

    public void add(String[] newTags) {
        tags.addAll(Arrays.asList(newTags));
    }

    public void remove(String[] oldTags) {
        tags.removeAll(Arrays.asList(oldTags));
    }

    public Set<String> getTags() {
        return tags;
    }
}
