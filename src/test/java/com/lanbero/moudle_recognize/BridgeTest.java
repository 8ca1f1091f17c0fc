/*
 * Drives the main activity's methods that the web page calls (search, suggestions, confirm) and
 * also checks the back key, page alerts, destroy and long-log splitting. Each check reads the
 * script or URL the WebView last received, the latest toast, or shadow state of system services.
 * Every test starts from PageTest's freshly opened page with the local GarbageServer answering
 * requests.
 */
package com.lanbero.moudle_recognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * 页面调用的桥接方法：搜索、联想、确认，以及返回键、弹窗、销毁与长日志
 */
public class BridgeTest extends PageTest {

    @Test
    public void searchPutsClassAndWordIntoPage() {
        activity.search("塑料瓶");
        assertEquals("setSearchResult(\"可回收物\",\"塑料瓶\")", lastJs());
        activity.search("废电池");
        assertEquals("setSearchResult(\"有害垃圾\",\"废电池\")", lastJs());
    }

    @Test
    public void searchErrorsAndBlankWord() {
        // A blank word is ignored silently: no script, no toast.
        activity.search("   ");
        assertNull(lastJs());
        assertNull(toast());

        // Sixty characters is over the limit; the user gets a toast and the page input is cleared
        // through a javascript: URL.
        activity.search(new String(new char[60]).replace('\0', '瓶'));
        assertEquals("关键词长度过长", toast());
        assertEquals("javascript:clearInput()", lastUrl());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity reports the missing connection and sends nothing to
        // the page.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.search("塑料瓶");
        assertEquals("网络未连接", toast());
        assertNull(lastJs());
    }

    @Test
    public void suggestionsListMatchingNamesAndNothingWhenNoneFound() {
        // A word with no matches and a blank word both send nothing; for "苹果" with "1" the
        // matching names arrive as an escaped JSON string and the "1" is echoed back unchanged.
        activity.updateAvailableTags("不存在的东西", "2");
        activity.updateAvailableTags(" ", "3");
        assertNull(lastJs());
        activity.updateAvailableTags("苹果", "1");
        assertEquals("getNewData(\"[{\\\"thing\\\":\\\"苹果\\\"},{\\\"thing\\\":\\\"苹果核\\\"}]\",\"1\")", lastJs());
    }

    @Test
    public void confirmAfterSearchShowsClass() {
        activity.search("香蕉皮");
        // Lets the search result reach the main thread before isOk reads the stored class.
        idle();
        activity.isOk();
        assertEquals("setOkResult(\"湿垃圾\")", lastJs());
    }

    @Test
    public void backKeyReloadsAfterSearchThenLeaves() {
        activity.search("纸巾");
        idle();
        pressBack();
        // After a search the first back press reloads the page and clears its history instead of
        // leaving.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        assertTrue(shadowOf(webView()).wasClearHistoryCalled());
        assertFalse(activity.isFinishing());

        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a full down/up pair as a real key press would, then flushes the main looper.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void pageAlertBecomesToast() {
        // An alert with message "ok" is shown as a toast; no JsResult is passed.
        shadowOf(webView()).getWebChromeClient().onJsAlert(webView(), "file:///android_asset/zhedaweb/index.html", "ok", null);
        assertEquals("提交成功", toast());
    }

    @Test
    public void destroyStopsLocationUpdates() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The single listener comes from registration at start-up; destroying the page must remove
        // it.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        page.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void showLogSplitsLongTextInto3800CharacterPieces() {
        ShadowLog.clear();
        // 8000 characters log under tag "str" as 3800 + 3800 + 400.
        RecognizeMainActivity.showLog(new String(new char[8000]).replace('\0', 'a'));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("str");
        assertEquals(3, logs.size());
        assertEquals(3800, logs.get(0).msg.length());
        assertEquals(400, logs.get(2).msg.length());
    }
}
