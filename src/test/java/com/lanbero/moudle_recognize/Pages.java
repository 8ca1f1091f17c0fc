package com.lanbero.moudle_recognize;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanbero.stubs.GarbageServer;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * 测试共用：服务器替身、页面的WebView、Toast文字与等待异步结果
 */
final class Pages {
    //服务器替身收到的记录与照片
    static final File DATA = new File("target/stub-data");
    //替身的物品表里去掉此物品，用来测试“未能识别”
    static final String UNKNOWN_ITEM = "纸箱";

    static void startServer() throws IOException {
        java.nio.file.Path table = Paths.get("target/test-items.tsv");
        Files.write(table, Files.readAllLines(Paths.get("stubs/items.tsv")).stream()
                .filter(line -> !line.startsWith(UNKNOWN_ITEM + "\t")).collect(Collectors.toList()));
        try {
            new GarbageServer(URI.create(System.getProperty("garbage.api.url")).getPort(), table, DATA);
        } catch (BindException alreadyRunning) {
            //同一JVM中另一个沙箱已经启动了它
        }
    }

    static WebView webView(RecognizeMainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.recognize_activity_cl);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return (WebView) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    static String lastJs(RecognizeMainActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    static String lastUrl(RecognizeMainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * 处理主线程消息直到条件成立（IO线程上的网络请求需要等待）
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
