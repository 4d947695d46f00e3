/*
 * Turns the account server's JSON bodies into value objects: SerialList for the serials an account
 * holds and UrlResult for a single address. The parse methods are package-private and are reached
 * through the parsers in InputState, whose call method turns any JSONException they throw into a
 * status-0 result with no body.
 */
package com.taltero.mobile.core.lma;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the account server answers (JSON): the serials an account or a serial holds, and a page
 * address.
 */
public abstract class AccountApi {

    /**
     * Holds the serials in the order the server sent them.
     */
    public static class SerialList {
        private final List<SerialItem> items = new ArrayList<SerialItem>();

        /**
         * {"serials":[{"serial":..,"registerKey":..,"product":..,"shortName":..,
         * "startComplete":..,"queryKey":..,"details":true}, ...]}
         */
        static SerialList parse(String json) throws JSONException {
            // A body without a "serials" array yields an empty list rather than an error; an
            // element that is not an object makes getJSONObject throw.
            SerialList list = new SerialList();
            JSONArray serials = new JSONObject(json).optJSONArray("serials");
            for (int i = 0; serials != null && i < serials.length(); i++) {
                JSONObject item = serials.getJSONObject(i);
                // Missing string fields become null and a missing "details" becomes false.
                list.items.add(new SerialItem(item.optString("serial", null),
                        item.optString("registerKey", null), item.optString("product", null),
                        item.optString("shortName", null), item.optString("startComplete", null),
                        item.optString("queryKey", null), item.optBoolean("details")));
            }
            return list;
        }

        /**
         * Returns the live list, so changes a caller makes to it show in later findItem calls.
         */
        public List<SerialItem> getItems() {
            return items;
        }

        /**
         * Returns the first item whose serial equals the argument; items without a serial are
         * skipped, and a null argument never matches, giving null.
         */
        public SerialItem findItem(String serial) {
            for (SerialItem item : items) {
                if (item.getSerial() != null && item.getSerial().equals(serial)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * One serial as the server described it; every field is fixed at construction.
         */
        public static class SerialItem {
            private final String serial;
            private final String registerKey;
            private final String product;
            private final String shortName;
            private final String startComplete;
            private final String queryKey;
            private final boolean details;

            SerialItem(String serial, String registerKey, String product, String shortName,
                    String startComplete, String queryKey, boolean details) {
                this.serial = serial;
                this.registerKey = registerKey;
                this.product = product;
                this.shortName = shortName;
                this.startComplete = startComplete;
                this.queryKey = queryKey;
                this.details = details;
            }

            public String getSerial() {
                return serial;
            }

            public String getRegisterKey() {
                return registerKey;
            }

            public String getProduct() {
                return product;
            }

            public String getShortName() {
                return shortName;
            }

            public String getStartComplete() {
                return startComplete;
            }

            public String getQueryKey() {
                return queryKey;
            }

            /**
             * Whether the licence server holds contract details (a start and an end) for it.
             */
            public boolean hasDetails() {
                return details;
            }
        }
    }

    public static class UrlResult {
        private final String url;

        /**
         * {"url":..}
         */
        static UrlResult parse(String json) throws JSONException {
            // getString throws JSONException when "url" is absent, so "{}" fails here instead of
            // giving a null address.
            return new UrlResult(new JSONObject(json).getString("url"));
        }

        UrlResult(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
