package com.gardaza.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's entries as the server sends them under "menu": a name and the id of its screen.
 */
public class MenuItem {

    /**
     * The index in this list is the position displayView receives from the drawer.
     */
    public List<Menu> menu = new ArrayList<>();

    public static class Menu {
        public String id;
        public String name;
        // A task-board entry's task: impression, install or video.
        public String task;
    }
}
