/*
 * Response for the package list. errcode and msg describe the outcome, and data holds one DataBean
 * per package offered. The fields have getters but no setters or constructor, so values reach them
 * only by reflection.
 */
package com.priretra.vpn.bean;

import java.util.List;

public class BuyBean {

    private String errcode;
    private String msg;
    private List<DataBean> data;

    public String getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * DataBean is a non-static inner class, so each instance belongs to an enclosing BuyBean.
     */
    public class DataBean {

        private String packageid;
        private String packageName;
        private String description;
        /**
         * The price is kept as text, and BuyAdapter puts a $ in front of it unchanged.
         */
        private String money;

        public String getPackageid() {
            return packageid;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getDescription() {
            return description;
        }

        public String getMoney() {
            return money;
        }
    }
}
