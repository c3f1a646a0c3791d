/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves:
 * one reported position with its address.
 */
package com.baidu.location;

public class BDLocation {
    public static final int LOCATION_WHERE_OUT_CN = 0;
    public static final int LOCATION_WHERE_IN_CN = 1;
    public static final int LOCATION_WHERE_UNKNOW = 2;

    private final int locationWhere;
    private final String country;
    private final String province;
    private final String city;

    BDLocation(int locationWhere, String country, String province, String city) {
        this.locationWhere = locationWhere;
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public int getLocationWhere() {
        return locationWhere;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
