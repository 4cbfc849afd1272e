/*
 * Payment verification response that holds only an errcode and a msg, read through getters.
 */
package com.priretra.vpn.bean;

public class PayVerifyBean {

    private String errcode;
    private String msg;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }
}
