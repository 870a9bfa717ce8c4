package com.gardaza.login;

import java.util.ArrayList;

/**
 * Gson target of the terms reply: status and the numbered conditions.
 */
public class TermAndConditionItem {
    /**
     * Gson fills these by the JSON keys; a key the reply lacks stays null.
     */
    public String status;
    /**
     * One entry per condition, in the order the reply lists them.
     */
    public ArrayList<Content> content;

    public class Content {
        public String condition;
    }
}
