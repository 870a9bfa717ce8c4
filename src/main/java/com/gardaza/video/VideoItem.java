/*
 * Gson model of the video list reply: status, message, ad time and named entries with a link and a
 * code.
 */
package com.gardaza.video;

import java.util.ArrayList;

public class VideoItem {

    public String status = "";

    public String message = "";

    public String adtime = "";

    public static class Content {

        public String name = "";

        public String link = "";

        public String code = "";
    }

    public ArrayList<Content> content = new ArrayList<>();
}
