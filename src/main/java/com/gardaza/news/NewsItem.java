/*
 * Gson target for the news reply: a status string and a list of items, each with id, title,
 * description, language and photo.
 */
package com.gardaza.news;

import java.util.ArrayList;

public class NewsItem {

    public String status;
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String id;
        public String title;
        public String description;
        public String language;
        public String photo;
    }

}
