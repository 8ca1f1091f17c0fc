/*
 * Hosts a local HTML page in a full-screen WebView and registers the activity itself as the page's
 * JavaScript object, so the page drives the flow by calling the @JavascriptInterface methods and
 * the activity answers by running page functions such as setSearchResult, setLabelResult or
 * getNewData. A photo taken or picked on the camera screen comes back through onActivityResult. It
 * is scaled to the classifier's input size, written over a fixed temp file and turned into a PNG
 * data URI, then handed to processImage. processImage classifies it, asks the server for the
 * garbage type of the top label, counts today's scans per label in a disk cache and uploads device
 * and location details. Values shared across these steps and threads live in the concurrent map
 * result, under keys such as filePath, picture, labelResult, choseType and canGoBack. Most network
 * subscriptions keep their Disposable in a field so onDestroy can cancel them.
 */
package com.lanbero.moudle_recognize;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanbero.lib_base.ARouterUtils;
import com.lanbero.lib_base.LocationUtils;
import com.lanbero.lib_base.MyStringUtils;
import com.lanbero.lib_base.MyTimeUtils;
import com.lanbero.lib_base.RetrofitUtils.RetrofitClient;
import com.lanbero.lib_base.model.Garbage;
import com.lanbero.lib_base.model.SearchGarbage;
import com.lanbero.lib_base.model.Thing;
import com.lanbero.lib_base.model.UploadResult;
import com.lanbero.moudle_recognize.activity.BasicActivity;
import com.lanbero.moudle_recognize.classfication.Classifier;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Registering this path lets other modules open the activity through ARouter, as openCamera does
 * for the camera screen.
 */
@Route(path = ARouterUtils.Recognize_MainActivity)
public class RecognizeMainActivity extends BasicActivity {

    //标识跳转相机页面的请求码
    private final static int REQUEST_CODE_TAKE_PICTURE = 1000;

    /**
     * Set on an IO thread in processImage's doOnNext when today's count for a label goes above
     * one, then read and cleared in onNext for the same item.
     */
    private boolean isRepeatRecognize=false;
    //用于识别到图片后显示正在识别的ImageView
    private ImageView iv_recognize_picture;
    //用于显示已识别的提示
    private TextView tv_recognize_recognizing;

    /**
     * Built in code rather than inflated, and holds the whole visible UI. The recognizing views in
     * the layout are only shown over it during recognition.
     */
    private WebView mWebView;

    private Uri mUrl;
    //关闭页面的订阅
    private Disposable mDisposableRecognize;
    /**
     * Taken in the nested uploadUserInfo subscription inside processImage, and disposed in
     * onDestroy.
     */
    private Disposable mDisposableUploadUserInfo;
    /**
     * Holds the latest tag-suggestion request. Each call to updateAvailableTags overwrites it.
     */
    private Disposable mDisposableUpdateAvailableTags;
    /**
     * Holds the latest search request. Its onComplete disposes it, and onDestroy disposes it again
     * if it is still set.
     */
    private Disposable mDisposableSearch;
    private Disposable mDisposableWebView;

    /**
     * Stays null if Classifier.create throws an IOException. Its image sizes decide how far photos
     * are scaled before recognition.
     */
    private Classifier classifier;

    /**
     * Measures only the time taken by recreateClassifier in processImage, and is uploaded as
     * identify_time.
     */
    private long mLastProcessingTimeMs;
    //位置信息
    private Location mLocation = null;
    //缓存过期时间（一天）
    private static final int CACHE_SAVETIME_ONE_DAY = 24 * 60 * 60;
    //用于记录各种中间状态
    private volatile Map<String,String> result;
    private static final int RECOGNIZE_SUCCESS = 2000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permissions are requested before the layout is set. Location starts only once all of
        // them are granted.
        super.onCreate(savedInstanceState);
        //隐藏ActionBar
        getSupportActionBar().hide();

        // 申请运行时权限，只有当用户同意，照相机才能使用
        // 这也要求你在清单文件申明权限
        checkPermission();

        setContentView(R.layout.activity_recognize_main);
        // initView must run before setWebView, because setWebView configures and loads the WebView
        // that initView creates and attaches.
        initView();

        setWebView();
        //初始化模型，实例线程数
        recreateClassifier(Classifier.Model.FLOAT, Classifier.Device.CPU, 4);

        result = new ConcurrentHashMap<>();
        // This placeholder category marks "nothing chosen yet". submitChoseInfo refuses to upload
        // while it is set, and its doFinally puts it back after every upload.
        result.put("choseType", "未选择");
    }

    /**
     * android 6.0权限检查
     */
    private void checkPermission() {
        // All four permissions must already be held to skip the request. If even one is missing,
        // the storage, camera and location groups are all requested again together.
        if (PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                PermissionUtils.isGranted(Manifest.permission.CAMERA) &&
                PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            //初始化位置信息
            initLocaion();
        } else {
            PermissionUtils.permission(PermissionConstants.STORAGE, PermissionConstants.CAMERA, PermissionConstants.LOCATION)
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> granted) {
                            initLocaion();
                        }

                        @Override
                        public void onDenied(List<String> deniedForever, List<String> denied) {
                            // Permanently denied permissions can only be restored in system
                            // settings. The dialog cannot be cancelled, and both of its buttons
                            // finish the activity.
                            if (!deniedForever.isEmpty()) {
                                Dialog dialog = new AlertDialog.Builder(RecognizeMainActivity.this)
                                        .setMessage("为保证您的正常使用请开启全部权限")
                                        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.setData(Uri.fromParts("package",getPackageName(),null));
                                                startActivity(intent);
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setCancelable(false).create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }else {
                                // Permissions denied only for now are requested again by calling
                                // checkPermission recursively. This repeats until they are granted
                                // or denied permanently.
                                checkPermission();
                            }
                        }
                    })
                    .request();
        }
    }

    /**
     * android 6.0初始化位置信息获取
     */
    @SuppressLint("MissingPermission")
    private void initLocaion() {
        Log.i("Map", "initLocaion: start");
        // Only onLocationChanged stores anything. Until the first fix arrives, mLocation stays
        // null and processImage uploads placeholder text for the coordinates.
        LocationUtils.register(0, 20, new LocationUtils.OnLocationChangeListener() {
            @Override
            public void getLastKnownLocation(Location location) {

            }

            @Override
            public void onLocationChanged(Location location) {
                mLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        });
    }


    /**
     * 初始化控件
     */
    private void initView() {
        // Z of -1 keeps the WebView beneath the layout's views. processImage raises the overlay
        // views' Z further so they cover it while recognizing.
        mWebView = new WebView(this.getApplicationContext());
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT);
        mWebView.setZ(-1);
        mWebView.setLayoutParams(layoutParams);
        ConstraintLayout cl_recognize_main = findViewById(R.id.recognize_activity_cl);
        cl_recognize_main.addView(mWebView);
        //获取识别时候显示的视图
        iv_recognize_picture = findViewById(R.id.iv_recognize_picture);
        tv_recognize_recognizing = findViewById(R.id.tv_recognize_recognizing);
    }


    /**
     * WebView的设置
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        // Returning false leaves the alert unhandled, so the WebView still shows its own default
        // dialog after the toast. The toast text is fixed and ignores message.
        WebChromeClient wvcc = new WebChromeClient() {
            //拦截js的alert，并通过Toast提示
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                ToastUtils.showShort("提交成功");
                return false;
            }
        };

        mWebView.setWebChromeClient(wvcc);
        mWebView.setWebViewClient(new WebViewClient() {
            //点击网页跳转不走系统浏览器而是在自己的webview中打开
        });

        //设置本地调用js等支持
        WebSettings webSettings = mWebView.getSettings();
        //使用javascript
        webSettings.setJavaScriptEnabled(true);

        //加载网页路径-begin
        mWebView.loadUrl("file:///android_asset/zhedaweb/index.html");
        //加载网页路径-end
        //让webview自适应屏幕展示HTML内容
        webSettings.setUseWideViewPort(true);
        // Overview mode together with wide viewport scales the page to the screen width. DOM
        // storage lets the page keep localStorage data.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        //设置编码格式
        webSettings.setDefaultTextEncodingName("utf-8");
        //允许通过js打开本地资源
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        //添加js交互
        mWebView.addJavascriptInterface(this, "RecognizeMainActivity");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // This runs for every key, not only back. Any pending recognition is cancelled and its
        // overlay hidden before the key is handled.
        if (mDisposableRecognize != null) {
            if (!mDisposableRecognize.isDisposed()) {
                hideRecognizingView();
                //销毁此次订阅
                mDisposableRecognize.dispose();
            }
        }

        //重写返回键处理逻辑，拦截非首页的页面
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && !mWebView.getUrl().contains("index")) {
            //返回上一页面
            mWebView.goBack();
            // Back steps through page history only while the current URL does not contain "index".
            // On the index page, the canGoBack flag decides what happens next.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && "true".equals(result.get("canGoBack"))) {
            //重新加载网页，并清除历史，避免多次拍照进入拍照页面
            mWebView.reload();
            //恢复此状态
            result.put("canGoBack", "false");
            // The canGoBack flag is set by openCamera and by search results. Back then reloads the
            // index page and clears history, so the next back press falls through to the default
            // handling and closes the activity.
            mWebView.clearHistory();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 隐藏正在识别标志
     */
    private void hideRecognizingView() {
        // Callers include RxJava doFinally callbacks on IO threads and onKeyDown, so the view
        // changes are posted to the UI thread.
        runOnUiThread(() -> {
            iv_recognize_picture.setVisibility(View.GONE);
            tv_recognize_recognizing.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        });
    }


    /**
     * 显示正在识别标志
     */
    private void showRecognizingView() {
        // It is called from inside a runOnUiThread block in processImage. On the UI thread,
        // runOnUiThread runs the block at once.
        runOnUiThread(() -> {
            iv_recognize_picture.setVisibility(View.VISIBLE);
            tv_recognize_recognizing.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        });
    }

    /**
     * 开启相机
     */
    @JavascriptInterface
    public void openCamera() {
        // Marks that a result page will follow, so back reloads the index page instead of closing.
        // createFile must run first because navigation reads mUrl.
        result.put("canGoBack", "true");
        //创建照片文件，其uri交给相机页面
        createFile();
        //使用ARouter跳转到相机页面
        ARouter.getInstance().build(ARouterUtils.Recognize_PictureActivity).withParcelable(MediaStore.EXTRA_OUTPUT, mUrl).navigation(this, REQUEST_CODE_TAKE_PICTURE);

    }


    /**
     * 点击搜索按钮后，进行搜索
     * @param word
     */
    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public void search(String word) {
        //判断word是否为空
        if (word.length() == 0 || word.trim().length() == 0) {
            // Blank or whitespace-only words return without any toast and without a request.
            return;
        }
        //判断网络是否连接，已连接则继续
        if (NetworkUtils.isConnected()) {
            //判断网络是否可用，可用则继续，模拟连接状态下无法访问网络
            if (NetworkUtils.isAvailable()) {
                // A request is sent only when the device reports both a connection and working
                // internet access. Otherwise a toast says which check failed.
                RetrofitClient.getInstance().searchGarbage(word)
                        //用于防止重复点击
                        .debounce(2, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SearchGarbage>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mDisposableSearch = d;
                            }

                            @Override
                            public void onNext(SearchGarbage searchGarbage) {
                                // The sort is kept as labelResult so a later isOk call can send
                                // the same label back to the page.
                                result.put("labelResult", searchGarbage.getSort());
                                //缓存标签
                                result.put("canGoBack", "true");
                                Log.i("search", word + result.get("labelResult"));
                                //回调JavaScript中的函数setSearchResult()，对搜索结果进行赋值
                                mWebView.evaluateJavascript("setSearchResult(" + toJsString(result.get("labelResult")) + "," + toJsString(word) + ")", null);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors are sorted by substrings of e.toString(). A timeout or a
                                // "Too Large" response gets its own toast, and the second also
                                // clears the page input. Every other error gets a generic toast.
                                if (e.toString().contains("timeout")) {
                                    ToastUtils.showLong("网络连接超时，请检查网络");
                                } else if (e.toString().contains("Too Large")){
                                    ToastUtils.showLong("关键词长度过长");
                                    runOnUiThread(()->{mWebView.loadUrl("javascript:clearInput()");});
                                } else{
                                    ToastUtils.showLong("搜索出现了错误呢");
                                }
                                Log.i("search", "onError: "+e.toString());
                            }

                            @Override
                            public void onComplete() {
                                // The Disposable saved in onSubscribe is released once the single
                                // result has arrived.
                                mDisposableSearch.dispose();
                            }
                        });
            } else {
                ToastUtils.showLong("网络不可用");
            }
        }else {
            ToastUtils.showLong("网络未连接");
        }
    }

    /**
     * 结果正确时
     */
    @JavascriptInterface
    public void isOk() {
        // JavascriptInterface calls arrive on a WebView background thread, so the page call is
        // posted to the UI thread. A missing label reaches the page as the text "null".
        runOnUiThread(()->{
            mWebView.evaluateJavascript("setOkResult(" + toJsString(result.get("labelResult")) + ")", null);
        });
    }

    /**
     * 通过js设置选择的数据
     * @param choseType
     */
    @JavascriptInterface
    public void setChoseType(String choseType) {
        // Stored for submitChoseInfo, which needs a value other than the placeholder before it
        // will upload.
        result.put("choseType",choseType);
        Log.i("ChoseType", "setChoseType: " + choseType);
    }

    /**
     * 获取用户选择的类别给js
     */
    @JavascriptInterface
    public void getChoseType() {
        // Calls the page's JavaScript function named submitChoseInfo with the stored category, or
        // the placeholder if none was chosen.
        runOnUiThread(()->{
            mWebView.evaluateJavascript("submitChoseInfo(" + toJsString(result.get("choseType")) + ")", null);
        });
    }

    /**
     * 用户交互功能数据上传
     * @param choseName
     */
    @JavascriptInterface
    public void submitChoseInfo(String choseName) {
        // The checks run in order: blank name, then null name, then no category. Each failure
        // shows a toast and returns, and only a blank name also records the "not entered" marker.
        if (choseName != null && choseName.trim().length() == 0) {
            ToastUtils.showShort("请输入物品名称");
            result.put("choseName", "未输入");
            return;
        }
        if (choseName == null) {
            ToastUtils.showShort("请输入物品名称");
            return;
        }
        if ("未选择".equals(result.get("choseType"))) {
            ToastUtils.showShort("请选择分类类别");
            return;
        }
        result.put("choseName",choseName);
        Log.i("ChoseType", "submitChoseInfo: "+result.get("choseName"));

        //上传到后台
        if (FileUtils.isFileExists(result.get("filePath"))) {
            File imageFile = FileUtils.getFileByPath(result.get("filePath"));
            Log.i("File", "submitChoseInfo: "+FileUtils.getSize(imageFile));
            // The file goes up as multipart field "file" named tempImage.jpg. It holds the scaled
            // JPEG that onActivityResult wrote, not the full-size photo.
            MultipartBody.Part part = MultipartBody.Part.createFormData("file","tempImage.jpg", RequestBody.create(MediaType.parse("image/jpg"),imageFile));
            RetrofitClient.getInstance().uploadImage(part)
                    .debounce(2,TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .doFinally(()->{
                        runOnUiThread(() -> {
                            mWebView.loadUrl("javascript:backMainPage()");
                            result.put("choseType","未选择");
                        });
                    })
                    .doOnSubscribe(s->{
                        runOnUiThread(()->{
                        });
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ResponseBody>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {
                            Log.i("upload", "onNext: " + responseBody.source().toString());
                            //上传成功后删除图片
                            FileUtils.delete(result.get("filePath"));
                            ToastUtils.showShort("上传成功");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.i("upload", "onNext: " + e.toString());
                        }

                        @Override
                        public void onComplete() {
                            Log.i("upload", "onComplete: ");
                        }

                    });
        }
    }

    /**
     * 根据输入的关键词获取可选的物品标签并传给js
     * @param keyword
     * @param inputIndex
     */
    @JavascriptInterface
    public void updateAvailableTags(String keyword,String inputIndex) {
        // Null or blank keywords make no request. Otherwise the keyword is trimmed before it is
        // sent.
        if (keyword==null||keyword.trim().length()==0){
            return;
        }
        Log.i("search", "updateAvailableTags: "+keyword);
        // Both subscribing and observing happen on IO threads, so onNext must post the page update
        // to the UI thread.
        RetrofitClient.getInstance().getAvailableTags(keyword.trim())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(things -> {
                    // The collected list is thrown away. peek only exists to rewrite each Thing's
                    // text in place through MyStringUtils.toGoodJsonStr, and collect is the
                    // terminal step that makes it run for every element.
                    things.stream().peek(thing -> {
                        thing.setThing(MyStringUtils.toGoodJsonStr(thing.getThing()));
                    }).collect(Collectors.toList());
                })
                .subscribe(new Observer<List<Thing>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposableUpdateAvailableTags = d;
                    }

                    @Override
                    public void onNext(List<Thing> things) {
                        Log.i("search", "onNext: "+GsonUtils.toJson(things));
                        // A single entry carrying the server's "nothing found" text counts as no
                        // result, and the page keeps its current suggestions.
                        if (things.size()==1&&"无法查询到相关物品哟".equals(things.get(0).getThing())){
                            return;
                        }
                        runOnUiThread(()->{
                            // The list is sent as JSON text wrapped in a JS string literal, and
                            // inputIndex is passed back to the page unchanged.
                            mWebView.evaluateJavascript("getNewData(" + toJsString(GsonUtils.toJson(things)) + "," + toJsString(inputIndex) + ")", null);});
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 处理从相机界面返回的数据
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //requestCode为跳转相机时传入的值，resultCode为相机界面返回时传回的值
        if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK) {
            // Other request codes, and result codes other than OK or CANCELED, are ignored.
            Log.i("result", "onActivityResult: " + resultCode);
            //通过相机拍摄时返回的data为null
            if (data == null) {
                Log.i("result", "onActivityResult: ");
                //图片路径为相机拍摄的路径，文件不存在则直接返回
                if (!FileUtils.isFileExists(result.get("filePath"))) {
                    Log.i("result", "onActivityResult: " + result.get("filePath"));
                    return;
                }
                //得到原始图片位图
                Bitmap originalBitmap = BitmapFactory.decodeFile(result.get("filePath"));
                //进行图片的压缩
                Bitmap compressByScale = ImageUtils.compressByScale(originalBitmap, classifier.getImageSizeX(), classifier.getImageSizeY());
                Log.i("result", "originalSize: " + FileUtils.getSize(result.get("filePath")));
                //把传进来的位图保存为手机里指定的“filePath”文件
                ImageUtils.save(compressByScale, FileUtils.getFileByPath(result.get("filePath")), Bitmap.CompressFormat.JPEG);
                Log.i("result", "compressSize: " + FileUtils.getSize(result.get("filePath")));
                String base64 = bitmapToBase64(compressByScale);
                // Stored with its surrounding quotes from bitmapToBase64, ready to paste into the
                // cameraResult call.
                result.put("picture", base64);

                //进行识别
                processImage(compressByScale,originalBitmap);
            } else {
                //返回页面不为null就把值传给patch
                String patch = data.getStringExtra("filePath");
                if (patch!=null) {
                    //创建新的文件
                    createFile();
                    //保存一份从相册选择的图片路径
                    result.put("filePath_choosed_photo", patch);
                    //原始大小
                    Bitmap originalBitmap = BitmapFactory.decodeFile(result.get("filePath_choosed_photo"));
                    Bitmap compressByScale = ImageUtils.compressByScale(originalBitmap, classifier.getImageSizeX(), classifier.getImageSizeY());
                    //把传进来的位图保存为手机里指定的“filePath”文件
                    ImageUtils.save(compressByScale, FileUtils.getFileByPath(result.get("filePath")), Bitmap.CompressFormat.JPEG);

                    String base64 = bitmapToBase64(compressByScale);
                    result.put("picture", base64);

                    //进行识别
                    processImage(compressByScale,originalBitmap);
                }
            }
        } else if (requestCode==REQUEST_CODE_TAKE_PICTURE&&resultCode==RESULT_CANCELED){
            // A cancelled camera screen clears the page input.
            runOnUiThread(()->{mWebView.loadUrl("javascript:clearInput()");});
        }
    }

    /**
     * 通过文件目录结构创建文件
     */
    private void createFile() {
        // Every photo uses the same file under the app's private files directory, so each new one
        // replaces the last.
        String path = getFilesDir() + File.separator + "images" + File.separator;
        //创建文件
        File file = new File(path, "tempImage.jpg");
        //存储文件路径
        result.put("filePath", file.getPath());
        //如果文件路径不存在，创建该路径
        if (!file.getParentFile().exists()) {
            // Only the directory is created here. The file itself is written by the camera screen
            // or by ImageUtils.save.
            file.getParentFile().mkdirs();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvide创建一个content类型的Uri
            mUrl = FileProvider.getUriForFile(this, "com.lanbero.garbagerecognize", file);

            Log.i("result1", "createFile: " + file.getPath());
        } else {
            mUrl = Uri.fromFile(file);

            Log.i("result2", "createFile: " + mUrl);
        }
    }
    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        // Each subscription may never have started, so each one is null-checked before disposal.
        // The classifier is closed so its resources are released.
        if (mDisposableRecognize != null) {
            mDisposableRecognize.dispose();
        }
        if (mDisposableSearch != null) {
            mDisposableSearch.dispose();
        }
        if (mDisposableUploadUserInfo != null) {
            mDisposableUploadUserInfo.dispose();
        }
        if (mDisposableUpdateAvailableTags != null) {
            mDisposableUpdateAvailableTags.dispose();
        }
        //释放模型占用的资源
        if (classifier != null) {
            classifier.close();
        }
        super.onDestroy();
        LocationUtils.unregister();
    }

    /**
     * 将文本转换为JavaScript字符串字面量
     * @param value
     * @return
     */
    private static String toJsString(String value) {
        return GsonUtils.toJson(String.valueOf(value));
    }

    /**
     * 通过PNG将BitMap编码为base64
     * @param bitmap
     * @return
     */
    private String bitmapToBase64(Bitmap bitmap) {
        // The value opens with a single quote so it can be inserted straight into
        // "javascript:cameraResult(...)" as a string literal. If bitmap is null or compression
        // throws, only this opening prefix is returned.
        String result = "'data:image/png;base64,";
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect. NO_WRAP below
                // keeps the Base64 on one line, because line breaks would split the javascript:
                // URL.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = "'data:image/png;base64," + Base64.encodeToString(bitmapBytes, Base64.NO_WRAP) + "'";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * 数据过长无法通过传统的log类打印，这个工具可以将其打印
     *
     * @param str
     */
    public static void showLog(String str) {
        // Logcat cuts off long lines, so the string is logged in 3800-character chunks. For 8000
        // characters, the chunks are 0–3800, 3800–7600 and 7600–8000, and the loop stops at i=3
        // because 11400 is not less than 8000. An empty string logs nothing.
        int maxLogSize = 3800;
        for (int i = 0; i * maxLogSize < str.length(); i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > str.length() ? str.length() : end;
            if (str.length() < maxLogSize) {
                Log.i("str", str.substring(start, end).trim());
            } else {
                Log.i("str", str.substring(start, end).trim());
            }
        }
    }

    /**
     * 初始化模型
     * @param model
     * @param device
     * @param numThreads
     */
    private void recreateClassifier(Classifier.Model model, Classifier.Device device, int numThreads) {
        // The old instance is closed before it is replaced. If creation fails, classifier stays
        // null and the error is only logged.
        if (classifier != null) {
            classifier.close();
            classifier = null;
        }
        try {
            classifier = Classifier.create(this, model, device, numThreads);
        } catch (IOException e) {
            Log.e("createClassifier", "recreateClassifier: " + e.toString());
        }
    }

    /**
     * 识别结果数据流关系
     * @param compressByScale
     * @param originalBitmap
     */
    protected void processImage(Bitmap compressByScale, Bitmap originalBitmap) {
        //用于存放识别结果的list
        List<Classifier.Recognition> recognitionList=new ArrayList<>();
        // A new classifier is built for every image, and only that build is timed. Any exception,
        // including one from a null classifier, shows a toast and stops before any network
        // request.
        try {
            //得到手机开机时间
            long startTime = SystemClock.uptimeMillis();
            recreateClassifier(Classifier.Model.FLOAT, Classifier.Device.CPU, 4);
            //当前开机时间减去开始时的开机时间，得到模型初始化所用的时间
            mLastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;
            Log.i("cache","processImageTime: " + mLastProcessingTimeMs + "ms");
            //得到识别结果
            recognitionList = classifier.recognizeImage(compressByScale);
        } catch (Exception e) {
            //模型未能创建或图片无法识别时提示用户，不再请求分类
            ToastUtils.showShort("识别失败，请重新尝试");
            return;
        }
        //通过网络获取识别物体的垃圾分类，并进行订阅事件
        RetrofitClient.getInstance().getGarbageType(recognitionList.get(0).getTitle())
                //在IO线程处理结果
                .observeOn(Schedulers.io())
                //在IO线程进行网络请求
                .subscribeOn(Schedulers.io())
                //在开始订阅前显示正在识别的界面
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // The subscribeOn below is downstream of this call, so subscription, and
                        // this callback with it, happens on an IO thread. The overlay setup is
                        // therefore posted to the UI thread.
                        runOnUiThread(()->{
                            //将iv_recognize_picture显示在最上层，主要是为了遮住webivew
                            iv_recognize_picture.setZ(100);
                            //设置显示的图片
                            iv_recognize_picture.setImageBitmap(originalBitmap);
                            //将tv_recognize_recognizing显示在最上层
                            tv_recognize_recognizing.setZ(101);
                            //显示界面
                            showRecognizingView();
                        });
                    }
                })
                //得到结果garbage对象之后更新当天的识别次数缓存
                .doOnNext(garbage -> {
                    //通过物体名字得到缓存记录次数
                    String oldCache = CacheDiskStaticUtils.getString(garbage.getThing_lable(), String.valueOf(0));
                    Log.i("cache", "getcache: "+garbage.getFour_sort() + "oldCache" + oldCache);
                    if (garbage.getThing_lable() != null) {
                        //获取新的时间
                        Date date = new Date();
                        //通过之前获取的历史缓存记录次数计算加一后的次数放入缓存中，当天结束时过期
                        int times = Integer.valueOf(oldCache);
                        // For example, a cached "1" gives times=1, stores "2" until the end of
                        // today, and because 2 > 1 sets isRepeatRecognize. On a first scan, "1" is
                        // stored and the flag stays false. A null label skips counting.
                        CacheDiskStaticUtils.put(garbage.getThing_lable(), String.valueOf(times + 1), MyTimeUtils.getRemainSecondsOneDay(date).intValue());
                        Log.i("cache", "processImage: " + MyTimeUtils.getRemainSecondsOneDay(date));
                        if (times + 1 > 1) {
                            isRepeatRecognize=true;
                            Log.i("cache", "putcache: " + garbage.getThing_lable() + "times" + times);
                        }
                    }

                })
                //结束后隐藏识别中的图片
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        runOnUiThread(()->{hideRecognizingView();});
                    }
                })
                //异步订阅
                .subscribeOn(Schedulers.io())
                //拿到网络请求结果，给UI赋值
                .subscribe(new Observer<Garbage>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Saved so that onKeyDown and onDestroy can cancel the request and hide
                        // the overlay.
                        mDisposableRecognize = d;
                    }

                    //得到了全部结果
                    @Override
                    public void onNext(Garbage garbage) {
                        //得到了垃圾四大分类
                        result.put("labelResult", garbage.getFour_sort());
                        //分类为空时提示未能识别
                        String fourSort = garbage.getFour_sort();
                        // The raw sort is kept as labelResult. Only the text shown on the page
                        // swaps an empty sort for the "not recognized" message, while a null sort
                        // reaches the page as "null".
                        String tip=fourSort;
                        if (fourSort!=null&&fourSort.length()==0){
                            tip="未能识别";
                        }
                        //回调JavaScript中的函数cameraResult()和setLabelResult()，显示图片和识别结果
                        String finalTip = tip;
                        runOnUiThread(()->{
                            // picture already carries its quotes, so it is loaded as a javascript:
                            // URL. The label instead goes through evaluateJavascript with
                            // toJsString quoting.
                            mWebView.loadUrl("javascript:cameraResult(" + result.get("picture") + ")");
                            mWebView.evaluateJavascript("setLabelResult(" + toJsString(finalTip) + ")", null);
                        });
                        // doOnNext ran before this callback for the same item, so the flag
                        // reflects the count just stored. The message reads that count back from
                        // the cache.
                        if (isRepeatRecognize){
                            //重复识别时提示今天的扫描次数
                            isRepeatRecognize=false;
                            Log.i("cache", "cacheresult: " + garbage.getThing_lable());
                            runOnUiThread(()->{mWebView.loadUrl("javascript:setRepeatSearchResult('此垃圾您今天第" + CacheDiskStaticUtils.getString(garbage.getThing_lable()) + "次扫描了,您记住了吗?')");});
                        }
                        // The keys, spelled as written, are the field names the upload request
                        // sends. take_picture is the time of upload, not the time the photo was
                        // taken.
                        Map<String, String> param = new HashMap<>();
                        param.put("device_id", DeviceUtils.getUniqueDeviceId());
                        param.put("item", garbage.getThing_lable());
                        param.put("item_class", garbage.getFour_sort());
                        param.put("take_picture", TimeUtils.getNowString());
                        param.put("identify_time", String.valueOf(mLastProcessingTimeMs));
                        param.put("manufacturer", DeviceUtils.getManufacturer());
                        param.put("model", DeviceUtils.getModel());
                        //经纬度，网络请求接收者收到的是字符串类型的，因此需要把数字转化为字符串
                        if (mLocation != null) {
                            Log.i("Map", "纬度" + mLocation.getLatitude() + "经度:" + mLocation.getLongitude());
                            param.put("latitue", String.valueOf(mLocation.getLatitude()));
                            param.put("longitude", String.valueOf(mLocation.getLongitude()));
                        } else {
                            param.put("latitue", "用户未开启GPS");
                            param.put("longitude", "用户未开启GPS");
                            Log.e("Map", "Location 初始化失败 ");
                        }
                        // The upload runs without waiting for a reply. Its result is only logged
                        // and does not affect the page.
                        RetrofitClient.getInstance().uploadUserInfo(param)
                                .observeOn(Schedulers.io())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Observer<UploadResult>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        mDisposableUploadUserInfo = d;
                                    }

                                    @Override
                                    public void onNext(UploadResult uploadResult) {
                                        Log.i("upload", "onNext: " + uploadResult.getStatus());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.i("upload", "onError: " + e.toString());
                                    }

                                    @Override
                                    public void onComplete() {
                                        mDisposableUploadUserInfo.isDisposed();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Covers both failures of the type request and exceptions thrown in
                        // doOnNext, such as a cached count that is not a number.
                        ToastUtils.showShort("网络不稳定请重新尝试");
                    }

                    @Override
                    public void onComplete() {
                        //当整个数据流链条执行完之后，关闭整个订阅
                        mDisposableRecognize.dispose();
                    }
                });
    }

}
