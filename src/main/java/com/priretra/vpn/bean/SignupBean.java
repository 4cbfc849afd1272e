/*
 * Signup response with errcode, msg and a Data object holding userid and email.
 */
package com.priretra.vpn.bean;

public class SignupBean {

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

    /**
     * Data has no getters, so its userid and email cannot be read from outside SignupBean.
     */
    public class Data {
        private String userid;
        private String email;

    }
}
