package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * 替身：TensorFlow Lite的原生库只能在Android上加载，测试类路径上用它代替真实的Interpreter。
 * 它按assets中模型的结构（对像素取平均色，再按离各类参考色的远近做softmax）计算输出，
 * 只有Classifier调用的成员。
 */
public class Interpreter {
    //模型各类的参考色（r,g,b），顺序同标签
    private static final float[][] COLOURS = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {1, 1, 0},
            {1, 1, 1}, {0, 0, 0}, {0.5f, 0.5f, 0.5f}, {0.6f, 0.3f, 0.1f}};

    /**
     * The model buffer and options are ignored, whereas the real Interpreter loads the given model
     * and runs it.
     */
    public Interpreter(ByteBuffer model, Options options) {
    }

    public void run(Object input, Object output) {
        ByteBuffer bytes = (ByteBuffer) input;
        FloatBuffer pixels = bytes.duplicate().order(bytes.order()).rewind().asFloatBuffer();
        float[] mean = new float[3];
        int count = pixels.remaining() / 3;
        for (int i = 0; i < count * 3; i++) {
            mean[i % 3] += pixels.get(i) / count;
        }
        float[] scores = ((float[][]) output)[0];
        float sum = 0;
        for (int k = 0; k < scores.length; k++) {
            float d = 0;
            for (int c = 0; c < 3; c++) {
                d += (mean[c] - COLOURS[k][c]) * (mean[c] - COLOURS[k][c]);
            }
            scores[k] = (float) Math.exp(-10 * d);
            sum += scores[k];
        }
        for (int k = 0; k < scores.length; k++) {
            scores[k] /= sum;
        }
    }

    public void close() {
    }

    public static class Options {
        /**
         * The thread count is ignored.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
