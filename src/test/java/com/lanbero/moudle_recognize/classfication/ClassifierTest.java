/*
 * Loads the real model and labels through a plain Robolectric activity with four threads, then
 * classifies solid-colour bitmaps. Red must rank 苹果 first, blue 塑料瓶 first, and confidences must
 * never rise down the returned list.
 */
package com.lanbero.moudle_recognize.classfication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassifierTest {

    @Test
    public void labelsFromFileByFallingConfidence() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Classifier classifier = Classifier.create(activity, Classifier.Model.FLOAT, Classifier.Device.CPU, 4);
        List<Classifier.Recognition> red = classifier.recognizeImage(picture(Color.RED));
        assertEquals("苹果", red.get(0).getTitle());
        // Checks each neighbouring pair, which covers the whole list of at most three results.
        for (int i = 1; i < red.size(); i++) {
            assertTrue(red.get(i - 1).getConfidence() >= red.get(i).getConfidence());
        }
        assertEquals("塑料瓶", classifier.recognizeImage(picture(Color.BLUE)).get(0).getTitle());
        classifier.close();
    }

    private static Bitmap picture(int colour) {
        // A 300x200 bitmap exercises the non-square stretch to 224x224; eraseColor fills every
        // pixel, so the input is uniform.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }
}
