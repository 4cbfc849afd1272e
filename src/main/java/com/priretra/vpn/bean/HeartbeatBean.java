/*
 * Heartbeat response that holds only an errcode and a msg, read through getters.
 */
package com.priretra.vpn.bean;

public class HeartbeatBean {

    private String msg;
    private String errcode;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }
}
