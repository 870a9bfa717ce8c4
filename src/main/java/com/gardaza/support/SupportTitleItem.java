/*
 * Holds a list of id and name pairs, and the list starts out empty.
 */
package com.gardaza.support;

import java.util.ArrayList;

class SupportTitleItem {
    ArrayList<Content> content;

    public SupportTitleItem() {
        content = new ArrayList<>();
    }

    class Content {
        String id;
        String name;
    }
}
