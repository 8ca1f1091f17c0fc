/*
 * Base for the page tests. Before each test it writes an item table without UNKNOWN_ITEM and
 * starts the local GarbageServer on the port taken from the garbage.api.url system property. It
 * then clears FileProvider's cache, makes RxJava's IO scheduler run inline, grants permissions and
 * fully sets up RecognizeMainActivity. The helpers flush the main looper before reading the
 * WebView's last script or URL or the latest toast, so work posted back to the main thread is
 * visible.
 */
package com.lanbero.moudle_recognize;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanbero.stubs.GarbageServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 页面测试的基类：服务器替身在运行，权限已授予，主页面已打开；IO线程上的工作在调用处同步完成
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    //服务器替身收到的记录与照片
    static final File DATA = new File("target/stub-data");
    //测试用的物品表里去掉此物品，用来测试“未能识别”
    static final String UNKNOWN_ITEM = "纸箱";

    /**
     * Kept so tests can drive lifecycle calls such as destroy.
     */
    ActivityController<RecognizeMainActivity> page;
    RecognizeMainActivity activity;

    @Before
    public void openPage() throws IOException {
        // Only lines whose first column is exactly UNKNOWN_ITEM are dropped, because the tab is
        // part of the prefix; a name that merely begins with it is kept.
        Path table = Paths.get("target/test-items.tsv");
        Files.write(table, Files.readAllLines(Paths.get("stubs/items.tsv")).stream()
                .filter(line -> !line.startsWith(UNKNOWN_ITEM + "\t")).collect(Collectors.toList()));
        try {
            // A BindException means a server started by an earlier test still holds the port, and
            // that server is reused.
            new GarbageServer(URI.create(System.getProperty("garbage.api.url")).getPort(), table, DATA);
        } catch (BindException alreadyRunning) {
            //已由前面的测试启动
        }
        //FileProvider按授权缓存了上个测试的文件目录，在设备上此目录不会变
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The trampoline runs IO work on the calling thread, so network calls finish inside the
        // call under test; @After resets it so a test's own handler does not leak into the next
        // test.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Granting before setup keeps the activity out of the permission-request path, which
        // StartTest covers separately.
        grantPermissions();
        page = Robolectric.buildActivity(RecognizeMainActivity.class).setup();
        activity = page.get();
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only direct children of the layout and fails the test if none is a WebView.
     */
    WebView webView() {
        ViewGroup layout = activity.findViewById(R.id.recognize_activity_cl);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return (WebView) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    String lastJs() {
        idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    String lastUrl() {
        idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    static String toast() {
        idle();
        // Returns null when no toast has been shown, otherwise the text of the toast's message
        // view.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }
}
