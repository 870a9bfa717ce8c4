/*
 * Gson-shaped reply listing transfer options: a status plus entries with name, icon, link, point
 * limits, rate, charge and currency, all as strings. The list starts empty.
 */
package com.gardaza.international_transfer;

import java.util.ArrayList;

public class TransferPointItem {

    public String status;
    public ArrayList<Content> content = new ArrayList<>();

    public class Content{
        public String id;
        public String name;
        public String app_icon;
        public String app_link;
        public String min_point;
        public String max_point;
        public String point;
        public String rate;
        public String charge;
        public String charge_type;
        public String currency;
    }
}
