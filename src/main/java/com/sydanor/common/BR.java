/*
 * Gives each name a fixed int id: 0 for _all, then 1 to 16 in alphabetical order of the remaining
 * names, so each id is unique within the class.
 */
package com.sydanor.common;

public class BR {
    public static final int _all = 0;
    public static final int activityRes = 1;
    public static final int blueIsOpen = 2;
    public static final int bottomText = 3;
    public static final int currentBottomTabLv = 4;
    public static final int currentIndex = 5;
    public static final int deviceListShowMode = 6;
    public static final int expectIndex = 7;
    public static final int gpsIsOpen = 8;
    public static final int inactivityRes = 9;
    public static final int indexCurrentPage = 10;
    public static final int indexIsRefresh = 11;
    public static final int indexListRooms = 12;
    public static final int indexTimeZone = 13;
    public static final int networkIsToInternet = 14;
    public static final int timeIsOk = 15;
    public static final int vm = 16;
}
