/*
 * Gson target for the support history response: a status string plus a list of Content entries,
 * each holding one query's fields.
 */
package com.gardaza.support;

import java.util.ArrayList;

public class SupportItem {
    public ArrayList<Content> content;
    public String status;


    public SupportItem() {
        // The list starts empty, so a new instance reports zero entries.
        content = new ArrayList<Content>();
    }

    public class Content {
        public String title;
        public String ticket_no;
        public String question;
        public String answer;
        public String status;
        public String question_date;
        public String answer_date;
    }
}
