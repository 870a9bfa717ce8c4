/*
 * Gson target for a transfer history reply: a status, a share flag that is the text "1" or
 * something else, and a list of transfer rows in which every value, amounts included, is a string.
 */
package com.gardaza.international_transfer;

import java.util.ArrayList;

public class TransferPointHistoryItem {

    public String status;
    public String isWhatsApp = "";
    public ArrayList<Content> content;

    public class Content{
        public String name;
        public String point;
        public String amount;
        public String account_id;
        public String request_date;
        public String status;
        public String final_amount;
        public String active_percentage;
        public String transaction_id;
        public String charge;
        public String charge_type;
        public String charge_amount;
        public String reason;
    }

}
