/*
 * Shows a map screen with a single marker at fixed coordinates. The item_id extra is read but not
 * used. The MapView's onResume, onPause and onDestroy are forwarded from the matching activity
 * callbacks. The back button returns through the base activity's back().
 */
package com.xyz.skill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.xyz.skill.base.ActivityBase;

public class MapActivity extends ActivityBase {
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;

    private ImageView backBtnView;
    private String itemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Intent intent = getIntent();
        // item_id stays null when the activity is started without an intent extra.
        if (intent != null) {
            itemId = intent.getStringExtra("item_id");
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);  
        backBtnView.setOnClickListener(activityListener);  

        mMapView = (MapView) findViewById(R.id.bmapView);
        // Zoom buttons are hidden, and a marker using the icon_gcoding drawable is added once at
        // creation.
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(1);

        //点覆盖物，经纬度写死

        LatLng point = new LatLng(30.67, 117.48);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
    }

    /**
     * The map view's lifecycle calls follow the activity's own so that it can pause, resume and
     * release its resources together with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Only the back button is wired to this listener; any other view id is ignored.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            }
        }
    };
}
