/*
 * JNA binding to the native tlsocks library, loaded into INSTANCE on first use. Its methods map by
 * name to native functions that start and stop a local SOCKS5 proxy and a local DNS listener.
 */
package com.priretra.vpn;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface Tlsocks extends Library {


    Tlsocks INSTANCE = Native.load("tlsocks", Tlsocks.class);

    String StartSocks5(int localport, String protocol, String userid, String token, String server, String localport2);

    int SleepMillisecond(int milliseconds);

    int StopSocks5();

    void StartLocalDNS(int localport, String dnsserver, String socksserver);

    void StopLocalDNS();

}
