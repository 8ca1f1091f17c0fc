/*
 * Lazily builds one shared NetApi proxy using double-checked locking on the class. The private
 * constructor does all the work and writes the proxy into the static field, so getInstance only
 * triggers it once. Requests use 5-second timeouts, with Gson for bodies and RxJava2 for call
 * adapters.
 */
package com.lanbero.lib_base.RetrofitUtils;

import android.annotation.SuppressLint;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    @SuppressLint("StaticFieldLeak")
    private static volatile NetApi instance = null;

    public static NetApi getInstance(){
        if(instance == null){
            synchronized(RetrofitClient.class){
                if(instance == null){
                    // The constructor assigns instance itself, so the new RetrofitClient object is
                    // discarded.
                    new RetrofitClient();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    private RetrofitClient() {
        // callTimeout limits the whole call to 5 seconds, including connection retries and reading
        // the body.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .callTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5,TimeUnit.SECONDS)
                .readTimeout(5,TimeUnit.SECONDS);
        instance = new Retrofit.Builder()
                .client(builder.build())
                //服务器地址可由设置garbage.api.url指定，默认为正式地址
                .baseUrl(System.getProperty("garbage.api.url", "https://garbage-api.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(NetApi.class);
    }
}
