/*
 * Order response. Data holds po and verifyUrl strings, alongside errcode and msg.
 */
package com.priretra.vpn.bean;

public class OrderBean {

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

        private String po;
        private String verifyUrl;

        public String getPo() {
            return po;
        }

        public String getVerifyUrl() {
            return verifyUrl;
        }
    }
}
