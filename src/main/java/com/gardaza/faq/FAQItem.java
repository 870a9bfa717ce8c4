/*
 * Gson model for the response: a status string plus title-answer entries.
 */
package com.gardaza.faq;

import java.util.ArrayList;

public class FAQItem {
    public String status;
    public ArrayList<Content> content;

    public class Content {
        public String title;
        public String answer;
    }
}
