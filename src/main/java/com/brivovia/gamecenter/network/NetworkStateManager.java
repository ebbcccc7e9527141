package com.brivovia.gamecenter.network;

import com.brivovia.gamecenter.BrivoViaApplication;

public class NetworkStateManager {

    /**
     * Reads the current state on every call; nothing is cached.
     */
    public static NetworkState getNetworkState() {
        return NetworkUtil.getNetworkState(BrivoViaApplication.getInstance());
    }
}
