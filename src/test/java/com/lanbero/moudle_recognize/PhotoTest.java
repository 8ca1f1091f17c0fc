/*
 * Covers the photo flow end to end. The main activity's openCamera routes to PictureActivity,
 * which asks either the camera or the gallery. The test plays those outside apps by writing a
 * solid-colour 40x30 PNG itself, then hands PictureActivity's result back to the main activity.
 * The main activity classifies the picture, posts the class to the page and records it on the
 * server. Further tests check the unrecognised, cancelled and undecodable cases, correcting a
 * result and uploading the photo, and that the back key abandons a recognition still under way.
 */
package com.lanbero.moudle_recognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.lanbero.moudle_recognize.activity.PictureActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 拍照或相册识别，以及纠正识别结果后上传照片
 */
public class PhotoTest extends PageTest {
    /**
     * 24-bit RGB values for BufferedImage.setRGB; BROWN is the colour expected to end in the
     * unrecognised result.
     */
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int BROWN = 0x994D1A;

    /**
     * The main activity's launch request, kept so its result can be delivered under the same
     * request code.
     */
    private ShadowActivity.IntentForResult picturePage;
    private PictureActivity picture;

    @Test
    public void cameraPhotoIsRecognizedRecordedAndCountedAgain() throws IOException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(120.5);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches the listener registered at start-up, so the record carries
        // latitude 30.25 and longitude 120.5 under the field names the server stores.
        shadowOf(lm).simulateLocation(location);

        takePhoto(RED);
        assertEquals("setLabelResult(\"湿垃圾\")", lastJs());
        // Besides the class, the photo itself is sent to the page as a base64 PNG data URL.
        assertTrue(lastUrl().startsWith("javascript:cameraResult('data:image/png;base64,"));
        String record = lastUserRecord();
        assertTrue(record, record.contains("item=苹果") && record.contains("item_class=湿垃圾")
                && record.contains("latitue=30.25") && record.contains("longitude=120.5"));

        takePhoto(RED);
        // The same item scanned again on the same day yields the repeat message with the count 2.
        assertEquals("javascript:setRepeatSearchResult('此垃圾您今天第2次扫描了,您记住了吗?')", lastUrl());
    }

    @Test
    public void albumPhotoUnknownItemCancelAndUnreadablePhoto() throws IOException {
        pickFromAlbum(BLUE);
        assertEquals("setLabelResult(\"可回收物\")", lastJs());
        // Without any location fix the latitude field holds the no-GPS text instead of a number.
        assertTrue(lastUserRecord().contains("latitue=用户未开启GPS"));

        pickFromAlbum(BROWN);
        assertEquals("setLabelResult(\"未能识别\")", lastJs());

        activity.openCamera();
        // Cancelling at the main activity's level clears the page input and runs no recognition.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:clearInput()", lastUrl());

        //相机写下的文件无法解码时，识别失败被提示而不崩溃
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity.openCamera();
        // Written at the path the camera would fill, so the main activity reads it as the captured
        // photo.
        Files.write(new File(activity.getFilesDir(), "images/tempImage.jpg").toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("识别失败，请重新尝试", toast());
        assertEquals("javascript:clearInput()", lastUrl());
    }

    @Test
    public void correctingResultUploadsPhoto() throws IOException {
        takePhoto(RED);
        File photo = new File(activity.getFilesDir(), "images/tempImage.jpg");
        // Counts stored entries first; a successful upload adds exactly one.
        int uploads = DATA.list().length;

        // Validation runs in order: a blank name is reported first, then a missing class.
        activity.submitChoseInfo(" ");
        assertEquals("请输入物品名称", toast());
        activity.submitChoseInfo("易拉罐");
        assertEquals("请选择分类类别", toast());

        activity.setChoseType("可回收物");
        activity.getChoseType();
        // setChoseType stores the class and getChoseType sends it to the page.
        assertEquals("submitChoseInfo(\"可回收物\")", lastJs());
        activity.submitChoseInfo("易拉罐");
        assertEquals("上传成功", toast());
        assertEquals("javascript:backMainPage()", lastUrl());
        // A successful upload deletes the temporary photo and returns the page to its main view.
        assertFalse(photo.exists());
        assertEquals(uploads + 1, DATA.list().length);
    }

    @Test
    public void backKeyStopsRecognitionUnderWay() throws IOException {
        //IO线程的任务由测试逐个执行
        List<Runnable> io = new ArrayList<>();
        // Queues IO tasks instead of running them, so the test decides when each one runs.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io::add));
        takePhoto(RED);
        // Runs only the first queued task, leaving the rest pending, so recognition is visibly
        // under way.
        io.remove(0).run();
        View recognizing = activity.findViewById(R.id.tv_recognize_recognizing);
        assertEquals(View.VISIBLE, recognizing.getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, recognizing.getVisibility());
        while (!io.isEmpty()) {
            io.remove(0).run();
        }
        // Tasks still pending when back was pressed finish without sending anything to the page.
        assertNull(lastJs());
    }

    /**
     * 页面调用openCamera()，经ARouter打开图片页面
     */
    private void openPicturePage() {
        activity.openCamera();
        picturePage = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picturePage.requestCode);
        assertEquals(PictureActivity.class.getName(), picturePage.intent.getComponent().getClassName());
        // The picture page is built from the exact intent the main activity sent, so it sees the
        // EXTRA_OUTPUT uri placed there.
        picture = Robolectric.buildActivity(PictureActivity.class, picturePage.intent).setup().get();
    }

    /**
     * 在图片页面点拍照，相机把照片写入交给它的uri，图片页面的回答交回主页面
     */
    private void takePhoto(int rgb) throws IOException {
        openPicturePage();
        picture.findViewById(R.id.btn_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(picture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // This FileProvider uri resolves to files/images/tempImage.jpg, the file the test writes
        // as the camera would.
        assertEquals("content://com.lanbero.garbagerecognize/images/tempImage.jpg", output.toString());
        writePicture(rgb, new File(activity.getFilesDir(), "images/tempImage.jpg"));
        shadowOf(picture).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The camera branch finishes without a result intent.
        assertNull(shadowOf(picture).getResultIntent());
        answerMainPage();
    }

    /**
     * 在图片页面点相册，选中的图片被复制，其路径交回主页面
     */
    private void pickFromAlbum(int rgb) throws IOException {
        openPicturePage();
        picture.findViewById(R.id.btn_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(picture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A real file uri lets the picture page open it through the content resolver; equal
        // lengths show the copy holds every byte.
        File picked = File.createTempFile("picked", ".png");
        writePicture(rgb, picked);
        shadowOf(picture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String copy = shadowOf(picture).getResultIntent().getStringExtra("filePath");
        assertEquals(picked.length(), new File(copy).length());
        answerMainPage();
    }

    private void answerMainPage() {
        assertTrue(picture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
        // Passes the picture page's code and intent back under the main activity's original
        // request.
        shadowOf(activity).receiveResult(picturePage.intent, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
    }

    /**
     * 服务器替身最后收到的android_user.php记录
     */
    private static String lastUserRecord() throws IOException {
        // Reads every stored record and returns the last line, the one written most recently.
        List<String> records = Files.readAllLines(new File(DATA, "android_user.txt").toPath());
        return records.get(records.size() - 1);
    }

    private static void writePicture(int rgb, File file) throws IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        // The images directory may not exist yet on first use.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
