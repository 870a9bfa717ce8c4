/*
 * Gson model of the offer-list reply, holding a status, a message, and offers each with id, name,
 * amount, logo and link.
 */
package com.gardaza.earnmore;

import java.util.ArrayList;

public class EarnMoreItem {
    public String status;
    public String message;
    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String id;
        public String name;
        public String amount;
        public String logo;
        public String link;
    }
}
