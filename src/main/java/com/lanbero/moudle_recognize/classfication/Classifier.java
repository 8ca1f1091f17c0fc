/*
 * Runs a TensorFlow Lite image classifier bundled in the app's assets. Construction reads the
 * label list, one per line, and memory-maps the model, then builds an interpreter with the
 * requested thread count. recognizeImage scales a bitmap to 224x224, packs it as RGB floats in
 * 0..1, runs the model and returns at most three labels ranked by score. The i-th output score is
 * paired with the i-th line of labels.txt, so the file's line count and order have to match the
 * model's outputs. close releases the interpreter.
 */
package com.lanbero.moudle_recognize.classfication;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 用TensorFlow Lite模型识别图片中的物品
 */
public class Classifier {

    /**
     * 模型类型
     */
    public enum Model {
        FLOAT
    }

    /**
     * 运行模型的设备
     */
    public enum Device {
        CPU
    }

    //模型与标签文件（assets中）
    private static final String MODEL_PATH = "garbage.tflite";
    private static final String LABEL_PATH = "labels.txt";
    //模型输入图片的宽高
    private static final int DIM_IMG_SIZE = 224;
    //每个像素的通道数（RGB）
    private static final int DIM_PIXEL_SIZE = 3;
    //返回的结果个数
    private static final int MAX_RESULTS = 3;

    private Interpreter tflite;
    private final List<String> labels;

    public static Classifier create(Activity activity, Model model, Device device, int numThreads) throws IOException {
        return new Classifier(activity, numThreads);
    }

    /**
     * Labels are read first because their count sizes the output array; an IOException from either
     * asset propagates out of create.
     */
    private Classifier(Activity activity, int numThreads) throws IOException {
        labels = loadLabelList(activity);
        tflite = new Interpreter(loadModelFile(activity), new Interpreter.Options().setNumThreads(numThreads));
    }

    /**
     * 从assets中映射模型文件
     */
    private MappedByteBuffer loadModelFile(Activity activity) throws IOException {
        try (AssetFileDescriptor fileDescriptor = activity.getAssets().openFd(MODEL_PATH);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            // Maps only this asset's slice of the package file, using its start offset and
            // declared length; a mapping stays valid after the channel and stream are closed, so
            // the try-with-resources is harmless.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
        }
    }

    /**
     * 读取标签，一行一个
     */
    private List<String> loadLabelList(Activity activity) throws IOException {
        List<String> labelList = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(LABEL_PATH), "UTF-8"))) {
            String line;
            // Every line read becomes a label, blank ones included.
            while ((line = reader.readLine()) != null) {
                labelList.add(line);
            }
        }
        return labelList;
    }

    public int getImageSizeX() {
        return DIM_IMG_SIZE;
    }

    public int getImageSizeY() {
        return DIM_IMG_SIZE;
    }

    /**
     * 识别图片，按置信度从高到低返回结果
     */
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        // Aspect ratio is not kept: a 300x200 bitmap is stretched to 224x224.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, DIM_IMG_SIZE, DIM_IMG_SIZE, true);
        int[] pixels = new int[DIM_IMG_SIZE * DIM_IMG_SIZE];
        scaled.getPixels(pixels, 0, DIM_IMG_SIZE, 0, 0, DIM_IMG_SIZE, DIM_IMG_SIZE);
        //像素值归一化到0~1，按RGB顺序放入输入
        ByteBuffer imgData = ByteBuffer.allocateDirect(4 * pixels.length * DIM_PIXEL_SIZE).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            // Pixels are packed ARGB ints and alpha is dropped; an opaque red pixel 0xFFFF0000
            // becomes 1.0, 0.0, 0.0.
            imgData.putFloat(((pixel >> 16) & 0xFF) / 255.0f);
            imgData.putFloat(((pixel >> 8) & 0xFF) / 255.0f);
            imgData.putFloat((pixel & 0xFF) / 255.0f);
        }
        // Output shape is one batch row with one score per label.
        float[][] labelProbArray = new float[1][labels.size()];
        tflite.run(imgData, labelProbArray);

        List<Recognition> recognitions = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            recognitions.add(new Recognition(labels.get(i), labelProbArray[0][i]));
        }
        // Sorts by descending confidence; List.sort is stable, so equal scores keep label-file
        // order.
        recognitions.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        // With fewer than three labels every result is returned; the list is a view of the full
        // sorted list.
        return recognitions.subList(0, Math.min(MAX_RESULTS, recognitions.size()));
    }

    /**
     * 释放模型
     */
    public void close() {
        // The null check makes a second close do nothing.
        if (tflite != null) {
            tflite.close();
            tflite = null;
        }
    }

    /**
     * 一个识别结果
     */
    public static class Recognition {
        private final String title;
        private final Float confidence;

        public Recognition(String title, Float confidence) {
            this.title = title;
            this.confidence = confidence;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }
    }
}
