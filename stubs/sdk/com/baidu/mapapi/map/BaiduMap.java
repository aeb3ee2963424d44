// Stand-in for the Baidu map SDK's BaiduMap: keeps the map type and the markers added to it (nothing is rendered).
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public int mapType;
    /** 加到地图上的覆盖物，按加入顺序 */
    public final List<MarkerOptions> overlays = new ArrayList<MarkerOptions>();

    BaiduMap() {
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void addOverlay(MarkerOptions options) {
        overlays.add(options);
    }
}
