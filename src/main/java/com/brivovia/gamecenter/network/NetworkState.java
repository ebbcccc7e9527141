package com.brivovia.gamecenter.network;

/**
 * The kind of network the device is on. getName() is the value sent to the server as the
 * "network" parameter and written into stats.
 */
public enum NetworkState {
    UNAVAILABLE("unavailable"),
    WIFI("wifi"),
    NET_2G("2g"),
    /**
     * A mobile network that needs the carrier's WAP proxy.
     */
    NET_2G_WAP("2g_wap"),
    NET_3G("3g");

    private final String mName;

    NetworkState(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
