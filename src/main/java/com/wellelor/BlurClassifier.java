/*
 * Labels a camera frame as clear or blurry using a PyTorch Lite model. The constructor loads the
 * model once and allocates one float buffer, shaped as a 1x3xNxN input tensor. Each predict call
 * center-crops and normalizes the YUV frame into that shared buffer, runs the model, applies
 * softmax to the two outputs and thresholds the blurry probability. Because every call rewrites
 * the same buffer, predict calls need to run one at a time.
 */
package com.wellelor;

import android.media.Image;
import android.os.SystemClock;

import androidx.camera.core.ImageProxy;

import java.nio.FloatBuffer;
import java.util.Objects;

import org.pytorch.IValue;
import org.pytorch.LiteModuleLoader;
import org.pytorch.Module;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

public class BlurClassifier {

    private final Module model; // pytorch model
    private final int inputImageSize;
    private final FloatBuffer mInputTensorBuffer;
    private final Tensor mInputTensor;

    private static final String[] BLUR_CLASSES = new String[]{"clear", "blurry"};

    private final float threshold;

    public BlurClassifier(String modelPath, int inputImageSize, float threshold)
    {
        this.model = LiteModuleLoader.load(modelPath);
        this.inputImageSize = inputImageSize;
        // Three colour channels times the side squared, so a size of 224 gives 150528 floats.
        this.mInputTensorBuffer = Tensor.allocateFloatBuffer(3 * inputImageSize * inputImageSize);
        this.mInputTensor = Tensor.fromBlob(mInputTensorBuffer,
                new long[]{1, 3, inputImageSize, inputImageSize});
        this.threshold = threshold;
    }

    private float[] softMax(float[] modelResultData) {

        final int nClasses = modelResultData.length;
        float sum = 0.f;
        float[] softMaxResult = new float[nClasses];
        // Only the first two outputs are compared, so this expects exactly two logits. Subtracting
        // the max keeps the exponentials from overflowing without changing the ratios. For logits
        // 2.0 and 0.0 the terms are 1 and 0.135, giving probabilities 0.881 and 0.119.
        float maxElem = Math.max(modelResultData[0], modelResultData[1]);

        for(int c=0; c < nClasses; ++c) {
            softMaxResult[c] = (float) Math.pow(Math.E, (modelResultData[c] - maxElem));
        }

        for(int c=0; c < nClasses; ++c) {
            sum += softMaxResult[c];
        }

        for(int c=0; c < nClasses; ++c) {
            softMaxResult[c] /= sum;
        }

        return softMaxResult;


    }

    public AnalysisResult predict(ImageProxy img, int rotationDegrees) {

        final long analysisStartTime = SystemClock.elapsedRealtime();

        // Throws NullPointerException when the proxy has no backing image.
        final Image image = Objects.requireNonNull(img.getImage());


        TensorImageUtils.imageYUV420CenterCropToFloatBuffer(image, rotationDegrees, inputImageSize, inputImageSize,
                TensorImageUtils.TORCHVISION_NORM_MEAN_RGB, TensorImageUtils.TORCHVISION_NORM_STD_RGB,
                mInputTensorBuffer, 0);


        final Tensor modelResult = this.model.forward(IValue.from(this.mInputTensor)).toTensor();
        final float[] model_result_data = modelResult.getDataAsFloatArray();

        final float[] softMaxResult = this.softMax(model_result_data);

        // Index 1 is blurry and wins only when its probability is strictly above the threshold.
        // With a threshold of 0.5 and a blurry probability of 0.119, the result is clear.
        int classTopNResult = softMaxResult[1] > threshold ? 1 : 0;

        String className = BLUR_CLASSES[classTopNResult];
        // The reported score belongs to the chosen class, so a clear result reports one minus the
        // blurry probability.
        float topNScores = softMaxResult[classTopNResult];

        // Milliseconds covering preprocessing, inference and softmax.
        final long analysisDuration = SystemClock.elapsedRealtime() - analysisStartTime;

        return new AnalysisResult(className, topNScores, analysisDuration);
    }

    static class AnalysisResult {
        public final String className;
        public final float topNScores;
        public final long analysisDuration;

        public AnalysisResult(String className, float topNScores, long analysisDuration) {
            this.className = className;
            this.topNScores = topNScores;
            this.analysisDuration = analysisDuration;
        }

        public String createString() {
            return "Class: " + className + System.lineSeparator() + " Score: " + topNScores + System.lineSeparator() + " Analysis Duration: " + analysisDuration;
        }

    }
}
