/*
 * Holds the parsed network reply: a status, a message and a list of Content rows whose per-user
 * fields are all strings starting empty.
 */
package com.gardaza.network;

import java.util.ArrayList;

// Filled by Gson from the network API response.
class NetworkItem {

    public String status = "";
    public String message = "";

    public ArrayList<Content> content = new ArrayList<>();

    public class Content {
        public String id = "";
        public String username = "";
        public String mobile_no = "";
        public String total_user_count = "";
        public String user_count = "";
        public String all_total_user = "";
        public String block_status = "";
    }
}
