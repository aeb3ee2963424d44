package com.xyz.box;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 通用对话框：无标题，内容为调用方给出的视图
 *
 *
 */
public class CommonDialog extends Dialog {

    /**
     * Builds the dialog around view right away, so findViewById works before show().
     */
    public CommonDialog(Context context, View view) {
        // 普通对话框主题，无标题栏
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        setContentView(view);
    }
}
