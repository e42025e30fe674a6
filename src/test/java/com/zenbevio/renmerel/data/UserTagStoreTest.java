package com.zenbevio.renmerel.data;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UserTagStoreTest {

    @Test
    public void tagsAreKeptOnceInTheOrderFirstAdded() {
        final UserTagStore store = new UserTagStore();
        store.add(new String[]{"b", "a"});
        store.add(new String[]{"c", "b"});
        store.remove(new String[]{"a", "x"});
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(store.getTags()));
    }
}
