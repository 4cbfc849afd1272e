package com.priretra.vpn;

/**
 * Data binding variable ids.
 */
@SuppressWarnings("UnknownSymbol")
public class BR {
    public static final int _all = 0;
}
