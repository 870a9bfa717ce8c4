/*
 * Holds a response status and a list of condition strings.
 */
package com.gardaza.paytm;

import java.util.ArrayList;

public class PaytmTCItem {
    public String status;
    public ArrayList<Content> content;

    public class Content {
        public String condition;
    }
}
