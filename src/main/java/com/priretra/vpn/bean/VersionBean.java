/*
 * Version check response. Data carries the result, content and url strings, alongside errcode and
 * msg.
 */
package com.priretra.vpn.bean;

public class VersionBean{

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

        /**
         * Each Data field is text, and any field missing from the response stays null.
         */
        private String result;
        private String content;
        private String url;

        public String getResult() {
            return result;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }
    }
}
