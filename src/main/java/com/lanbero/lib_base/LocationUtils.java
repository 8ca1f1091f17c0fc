/*
 * Wraps the system location service in one static subscription. register picks GPS when that
 * provider is enabled and the network provider otherwise. It hands any cached last fix to the
 * caller at once, then subscribes a private adapter that forwards live updates. The manager and
 * the current adapter sit in static fields, so only one subscription exists at a time and each
 * successful register replaces the previous one. Utils.getApp() only works after utilcode has been
 * initialised, which the application class does at start-up.
 */
package com.lanbero.lib_base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;

/**
 * 位置信息的获取
 */
public class LocationUtils {
    private static LocationManager mLocationManager;
    /**
     * Null whenever nothing is subscribed; unregister clears it, so a second unregister does
     * nothing.
     */
    private static MyLocationListener myLocationListener;

    /**
     * 注册位置更新
     * @param minTime     位置更新的最小间隔（毫秒）
     * @param minDistance 位置更新的最小距离（米）
     * @param listener    位置回调
     * @return 是否注册成功
     */
    @SuppressLint("MissingPermission")
    public static boolean register(long minTime, long minDistance, OnLocationChangeListener listener) {
        // A null listener is rejected before anything is touched, so an existing subscription
        // survives this call.
        if (listener == null) {
            return false;
        }
        mLocationManager = (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
        //优先使用GPS，未开启时使用网络定位
        String provider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Only the chosen provider's cache is read; when it holds no fix the callback is simply
        // skipped.
        Location location = mLocationManager.getLastKnownLocation(provider);
        if (location != null) {
            listener.getLastKnownLocation(location);
        }
        // Drops any earlier adapter before creating the new one, so repeated register calls never
        // leave two listeners receiving updates.
        unregister();
        myLocationListener = new MyLocationListener(listener);
        // The caller must already hold location permission (the lint check is suppressed),
        // otherwise Android throws SecurityException here; minDistance is widened from long to the
        // float the API takes.
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, myLocationListener);
        return true;
    }

    /**
     * 注销位置更新
     */
    public static void unregister() {
        // The manager reference is kept after unregistering; only the adapter is released.
        if (mLocationManager != null && myLocationListener != null) {
            mLocationManager.removeUpdates(myLocationListener);
            myLocationListener = null;
        }
    }

    public interface OnLocationChangeListener {
        /**
         * 获取最后一次保留的坐标
         */
        void getLastKnownLocation(Location location);

        /**
         * 当坐标改变时触发此函数
         */
        void onLocationChanged(Location location);

        /**
         * provider的在可用、暂时不可用和无服务三个状态直接切换时触发此函数
         */
        void onStatusChanged(String provider, int status, Bundle extras);
    }

    private static class MyLocationListener implements LocationListener {
        private final OnLocationChangeListener mListener;

        MyLocationListener(OnLocationChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            mListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            mListener.onStatusChanged(provider, status, extras);
        }

        /**
         * Provider enabled and disabled events are not passed on to the caller's listener.
         */
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
