/*
 * Login response. errcode and msg report the outcome, and Data carries the user id, token, level,
 * remaining seconds and expiry text.
 */
package com.priretra.vpn.bean;

public class LoginBean {

    private String errcode;
    private String msg;
    private Data data;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public class Data {

        private String userid;
        private String token;
        /**
         * level and remainsec are primitives, so a response without them leaves 0 rather than
         * null.
         */
        private int level;
        private long remainsec;
        private String expiretime;


        public String getUserid() {
            return userid;
        }

        public String getToken() {
            return token;
        }

        public String getExpiretime() {
            return expiretime;
        }

        public int getLevel() {
            return level;
        }

        public long getRemainsec() {
            return remainsec;
        }

    }
}
