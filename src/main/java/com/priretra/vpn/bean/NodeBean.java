/*
 * Node list response. data holds groups, each with group and name text and a list of LineBean
 * nodes, which NodeAdapter shows as child rows. A node carries its id, host, ip, two ports and two
 * display names. It also carries the minimum user level, the message shown when the user's level
 * is too low, and an icon as a URL or as base64 text.
 */
package com.priretra.vpn.bean;

import java.util.List;

public class NodeBean {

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

    public class DataBean {

        private String group;
        private String name;
        /**
         * This field is named nodes, while its getter is getLine.
         */
        private List<LineBean> nodes;

        public String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }

        public List<LineBean> getLine() {
            return nodes;
        }

        public class LineBean {

            private String nodeid;
            private String host;
            private String ip;
            private String port1;
            private String port2;
            private String name;
            private String name2;
            /**
             * NodeAdapter lets a user pick the node only when the user's level is at least this
             * value. Because it is an int, a missing level reads as 0, which lets every user pick
             * it.
             */
            private int level;
            private String msg;
            private String icourl;
            /**
             * NodeAdapter decodes this only when it contains the data:image/png;base64, prefix.
             * Any other text shows no icon.
             */
            private String icobase64;

            private String sortid;

            public String getNodeid() {
                return nodeid;
            }

            public String getHost() {
                return host;
            }


            public String getIp() {
                return ip;
            }

            public String getPort1() {
                return port1;
            }

            public String getPort2() {
                return port2;
            }

            public String getName() {
                return name;
            }

            public String getName2() {
                return name2;
            }

            public int getLevel() {
                return level;
            }

            public String getMsg() {
                return msg;
            }

            public String getIcourl() {
                return icourl;
            }

            public String getIcobase64() {
                return icobase64;
            }
        }
    }

}
