// Stand-in for the Baidu map SDK's BitmapDescriptor: the marker image, kept as its drawable resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
