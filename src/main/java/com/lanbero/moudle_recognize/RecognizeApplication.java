/*
 * Initialises utilcode and ARouter once per process, before any activity uses Utils.getApp() or
 * routing.
 */
package com.lanbero.moudle_recognize;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.Utils;

public class RecognizeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //清单没有合并utilcode的初始化组件，在此初始化
        Utils.init(this);
        //初始化路由，之后才能调用ARouter.getInstance()
        ARouter.init(this);
    }
}
