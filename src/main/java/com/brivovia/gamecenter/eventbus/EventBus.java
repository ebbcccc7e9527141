/*
 * Holds string constants for a package-change broadcast: the action name, the extra key for the
 * change type, its added and removed values, and the extra key for the package name.
 */
package com.brivovia.gamecenter.eventbus;

public class EventBus {

    private static final int APP_INSTALL = 1;

    private static final int APP_UNINSTALL = 2;

    public static final String EVENT_BUS_ACTION_NAME_PACKAGE_CHANAGE = "com.brivovia.gamecenter.eventbus.EventBus.packagechange";

    public static final String EVENT_BUS_TYPE_NAME_PACKAGE = "PACKAGE_TYPE_NAME";

    public static final String EVENT_BUS_TYPE_PACKAGE_ADDED = "PACKAGE_ADDED";

    public static final String EVENT_BUS_TYPE_PACKAGE_REMOVED = "PACKAGE_REMOVED";

    public static final String EVENT_BUS_PACKAGE_NAME = "PACKAGE_NAME";

}
