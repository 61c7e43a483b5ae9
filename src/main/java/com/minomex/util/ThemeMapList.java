package com.minomex.util;

import java.util.ArrayList;
import java.util.HashMap;

final class ThemeMapList extends ArrayList<HashMap<String, Integer>> {
    ThemeMapList() {
        // Each entry is a copy, so the shared maps stay untouched
        add(new HashMap<String, Integer>(StorageNode.firstThemeMap));
        add(new HashMap<String, Integer>(StorageNode.secondThemeMap));
        add(new HashMap<String, Integer>(StorageNode.thirdThemeMap));
    }
}
