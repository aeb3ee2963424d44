/*
 * Shows a static screen whose only behaviour is a back button that calls the base activity's
 * back() method.
 */
package com.xyz.skill;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.xyz.skill.base.ActivityBase;

public class MoreAppsActivity extends ActivityBase {

    private ImageView backBtnView;
    private final Context context = this;
    /**
     * Any other view id that reaches this listener is ignored.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);

        backBtnView = (ImageView) findViewById(R.id.backBtn);  
        backBtnView.setOnClickListener(activityListener);  
    }
}
