/*
 * Response whose Data holds a single server string, alongside errcode and msg.
 */
package com.priretra.vpn.bean;

public class NodeUserBean {

    private String errcode;
    private Data data;
    private String msg;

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

        private String server;

        public String getServer() {
            return server;
        }
    }
}
