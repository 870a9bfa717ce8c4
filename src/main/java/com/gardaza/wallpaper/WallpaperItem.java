/*
 * Gson target for the wallpaper reply: a status string plus entries with id, title and photo URL.
 */
package com.gardaza.wallpaper;

import java.util.ArrayList;

/***
 * Wallpaper Item
 */
public class WallpaperItem {

    public String status;

    public ArrayList<Content> content;

    public class Content {
        public String id;
        public String title;
        public String photo;
    }
}
