/*
 * Builds MapActivity for item 101 and reads fields of the MapView and its map to check the map
 * type, the single marker with its position and icon, and hidden zoom controls. It then checks
 * that the back button finishes both MapActivity and MoreAppsActivity.
 */
package com.xyz.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 地图 M1–M2，以及“更多应用”的返回 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void m1ShowsASatelliteMapWithTheMarkerAndNoZoomControls() {
        MapActivity a = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("item_id", "101")).setup().get();
        MapView map = a.findViewById(R.id.bmapView);
        assertFalse(map.zoomControlsShown);
        assertEquals(1, map.getMap().mapType);
        // Exactly one overlay, the item's marker, whose position and icon are checked next.
        assertEquals(1, map.getMap().overlays.size());
        MarkerOptions marker = map.getMap().overlays.get(0);
        // The 1e-9 tolerance means the coordinates must be these values, not approximations.
        assertEquals(30.67, marker.position.latitude, 1e-9);
        assertEquals(117.48, marker.position.longitude, 1e-9);
        assertEquals(R.drawable.icon_gcoding, marker.icon.resourceId);
    }

    @Test
    public void m2BackClosesMapAndMoreApps() {
        for (Class<? extends Activity> c : java.util.Arrays.asList(MapActivity.class, MoreAppsActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            a.findViewById(R.id.backBtn).performClick();
            // The class's simple name is the failure message, so a failure shows which of the two
            // screens stayed open.
            assertTrue(c.getSimpleName(), a.isFinishing());
        }
    }
}
