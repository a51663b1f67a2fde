/*
 * Runs a bundled TensorFlow Lite model on one image and returns its 512-value output vector. The
 * constructor memory-maps the model asset, builds the interpreter with four threads and allocates
 * one reusable input buffer; recognizeImage then fills that buffer from the bitmap and runs
 * inference into a freshly allocated result array.
 */
package com.wellelor;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public class TensorFlowLiteClassifier
{
	public enum Device {
		CPU,
		NNAPI,
		GPU
	}

	public static final int IMAGE_SIZE = 96;
	private static final int DIM_BATCH_SIZE = 1;
	private static final int DIM_PIXEL_SIZE = 3;
	private static final float IMAGE_STD = 256.0f;

	private final int NUM_BYTES_PER_CHANNEL = 4;
	private GpuDelegate gpuDelegate = null;
	private Interpreter tflite;
	private ByteBuffer imgData = null;
	private float[][] resultvector = null;
	private final Interpreter.Options tfliteOptions = new Interpreter.Options();
	private MappedByteBuffer tfliteModel;



	TensorFlowLiteClassifier(Activity act) throws IOException
	{
		tfliteModel = loadModelFile(act);

		// Only the options for the chosen device differ; with CPU neither a delegate nor the NNAPI
		// flag is set.
		Device device = Device.CPU;
		switch (device)
		{
			case NNAPI:
			{
				tfliteOptions.setUseNNAPI(true);
				break;
			}
			case GPU:
			{
				gpuDelegate = new GpuDelegate();
				tfliteOptions.addDelegate(gpuDelegate);
				break;
			}
			case CPU:
			{
				break;
			}
		}

		tfliteOptions.setNumThreads(4);

		tflite = new Interpreter(tfliteModel, tfliteOptions);

		// Holds one 96x96 RGB image as 4-byte floats: 4 * 1 * 96 * 96 * 3 = 110592 bytes, in
		// native byte order.
		imgData =
				ByteBuffer.allocateDirect(
						NUM_BYTES_PER_CHANNEL * DIM_BATCH_SIZE * IMAGE_SIZE * IMAGE_SIZE * DIM_PIXEL_SIZE);
		imgData.order(ByteOrder.nativeOrder());
	}

	public float[][] recognizeImage(final Bitmap bitmap)
	{
		convertBitmapToByteBuffer(bitmap);

		ByteArrayInputStream bais = new ByteArrayInputStream(imgData.array());
		DataInputStream dis = new DataInputStream(bais);

		int itemsAvailable = imgData.array().length / 4;
		float[] buffer = new float[itemsAvailable];
		try
		{
			for (int i = 0; i < itemsAvailable; i++)
			{
				buffer[i] = dis.readFloat();
			}
		}
		catch (IOException ignored)
		{}


		runInference();

		return resultvector;

	}

	private MappedByteBuffer loadModelFile(Activity activity) throws IOException
	{
		// openFd gives the model's offset and length inside the package, so only that region is
		// mapped read-only; the mapping stays valid after the channel and stream are closed.
		try (AssetFileDescriptor fileDescriptor = activity.getAssets().openFd("smartsnap_s26_m01_94.tflite");
			 FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor()))
		{
			FileChannel fileChannel = inputStream.getChannel();
			long startOffset = fileDescriptor.getStartOffset();
			long declaredLength = fileDescriptor.getDeclaredLength();
			return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
		}
	}



	private void convertBitmapToByteBuffer(Bitmap bitmap) {
		if (imgData == null) {
			return;
		}
		((Buffer) imgData).rewind();
		int[] intValues = new int[IMAGE_SIZE * IMAGE_SIZE];
		// The bitmap is expected to be IMAGE_SIZE square; its width is used as the row stride into
		// the 96*96 array.
		bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Convert the image to floating point.
		int pixel = 0;
		for (int i = 0; i < IMAGE_SIZE; ++i) {
			for (int j = 0; j < IMAGE_SIZE; ++j) {
				final int val = intValues[pixel++];
					// Alpha is dropped and red, green, blue are written in that order, each
					// divided by 256: pixel 0xFF8040C0 becomes 0.5, 0.25, 0.75.
					imgData.putFloat(((val >> 16) & 0xFF) / IMAGE_STD);
					imgData.putFloat(((val >> 8) & 0xFF) / IMAGE_STD);
					imgData.putFloat((val & 0xFF) / IMAGE_STD);

			}
		}
	}

	private void runInference()
	{
		// A new array on each call means a result returned earlier isn't overwritten by the next
		// inference.
		resultvector = new float[1][512];
		tflite.run(imgData, resultvector);
	}
}
