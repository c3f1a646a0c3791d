/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves:
 * hears each position a LocationClient reports.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
