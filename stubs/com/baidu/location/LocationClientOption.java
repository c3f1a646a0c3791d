/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves:
 * the options a LocationClient reads.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean isNeedAddress;
    int scanSpan;

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /** Milliseconds between two reports; 0 or less reports once. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
