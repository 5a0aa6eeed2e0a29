/*
 * Scans camera preview frames for a QR code and hands the first decoded text back to the caller.
 * The preview starts when both the camera and the surface are ready. onResume opens the camera,
 * and surfaceCreated reports the surface, so whichever of the two comes last starts it. Each frame
 * goes through onPreviewFrame to decode. The first success releases the camera, sets the result
 * and finishes. onPause also releases the camera, and the next onResume opens it again.
 */
package com.cyvara.android.Activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvara.android.AppState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Full screen camera preview that scans for a QR code. It returns RESULT_OK with the decoded text in
 * the "result" extra, or RESULT_CANCELED when the user goes back.
 */
public class ZBarReaderActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String LOG_TAG = "ZBarReaderActivity";
	private static final String RESULT_EXTRA = "result";

	private SurfaceView mSurfaceView;
	private Camera mCamera;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume only starts the preview when the
	 * surface already exists.
	 */
	private boolean mHasSurface = false;
	/**
	 * One reader is reused for every frame; its hints are set once in onCreate and its state is
	 * reset after each decode.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// With only QR_CODE allowed, barcodes of other formats in the frame are never reported.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		mReader.setHints(hints);

		mSurfaceView = new SurfaceView(this);
		mSurfaceView.getHolder().addCallback(this);
		// Needed for a camera preview surface on older platforms; the constant is deprecated,
		// hence the suppressed warning.
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setContentView(mSurfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
		}
		catch (RuntimeException e) {
			if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to open the camera: " + e.getMessage());
		}
		// Null both when open threw and when the device has no back-facing camera; finishing
		// without setResult leaves the caller with RESULT_CANCELED.
		if (mCamera == null) {
			finish();
			return;
		}
		mCamera.setPreviewCallback(this);
		if (mHasSurface) {
			startPreview(mSurfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			// The preview is shown in the orientation of the screen (back camera mounted landscape)
			int[] rotationDegrees = { 0, 90, 180, 270 };
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			// getRotation gives an index 0 to 3 into the array; the added 360 keeps the result
			// non-negative, e.g. index 0 gives 90, index 1 gives 0 and index 3 gives (90 - 270 +
			// 360) % 360 = 180.
			mCamera.setDisplayOrientation((90 - rotationDegrees[rotation] + 360) % 360);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		}
		catch (IOException e) {
			if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to start the camera preview: " + e.getMessage());
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopping, and mCamera set to null, so a late frame is
			// ignored by the guard in onPreviewFrame.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// A frame queued before releaseCamera can still arrive after mCamera became null.
		if (data == null || mCamera == null) {
			return;
		}
		Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
		if (previewSize == null) {
			return;
		}
		String text = decode(data, previewSize.width, previewSize.height);
		if (text != null) {
			if (AppState.LOGGING) Log.i(LOG_TAG, "QR code scanned: " + text);
			// Releasing first stops further frames, so the result is set and finish called only
			// once.
			releaseCamera();
			setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA, text));
			finish();
		}
	}

	/**
	 * Decode a QR code in an NV21 frame (its luminance plane comes first); null when none is found.
	 */
	private String decode(byte[] data, int width, int height) {
		// The luminance plane of an NV21 frame is width * height bytes, so a shorter buffer cannot
		// hold a full frame.
		if (width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		// The crop is the whole frame, and false means it is not mirrored horizontally.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		}
		catch (ReaderException e) {
			// No code in this frame (NotFoundException) or an unreadable one: keep scanning
			return null;
		}
		finally {
			// Runs on success and on failure, so no state from one frame carries into the next.
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing is stopped here; the next surfaceCreated restarts the preview if the camera is
		// open.
		mHasSurface = false;
	}
}
