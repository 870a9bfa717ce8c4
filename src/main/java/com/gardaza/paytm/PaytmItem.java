/*
 * Gson model of the history response: a top-level status, an isWhatsApp flag where "1" enables
 * sharing, and one Content record per transfer request.
 */
package com.gardaza.paytm;

import java.util.ArrayList;

public class PaytmItem {
    public String status = "";
    public String isWhatsApp = "";
    public ArrayList<Content> content = new ArrayList<>();

    /**
     * Every field is a string; charge_type decides how charge is displayed.
     */
    public class Content {
        public String transaction_id;
        public String type;
        public String request_date;
        public String amount;
        public String charge;
        public String charge_type;
        public String status;
        public String charge_amount;
        public String final_amount;
        public String point;
        public String active_percentage;
        public String name;
        public String account_id;
    }
}
