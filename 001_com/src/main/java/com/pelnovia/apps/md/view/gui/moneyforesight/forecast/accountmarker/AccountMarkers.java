/*
 * Groups one account's markers with that account's UUID and a series index, all fixed at
 * construction. The constructor copies the given list, but getMarkerInfos returns that internal
 * list, so changes made through it stay in this object.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

import java.util.ArrayList;
import java.util.List;

public class AccountMarkers {
    private final String accountUUID;
    private final int seriesIndex;
    private final List<AccountMarkerInfo> markerInfos = new ArrayList<>();

    public AccountMarkers(String accountUUID, int seriesIndex, List<AccountMarkerInfo> markerInfos) {
        this.accountUUID = accountUUID;
        this.seriesIndex = seriesIndex;
        this.markerInfos.addAll(markerInfos);
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public List<AccountMarkerInfo> getMarkerInfos() {
        return markerInfos;
    }
}
