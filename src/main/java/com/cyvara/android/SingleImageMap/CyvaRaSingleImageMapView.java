package com.cyvara.android.SingleImageMap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaObjects.MapPoint;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.SingleImageMap;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a SingleImageMap with the pins of its points of interest drawn into the map bitmap, and
 * optionally the user's location on top. The map can be zoomed (pinch, double tap) and panned; tapping
 * a pin opens that point of interest.
 */
public class CyvaRaSingleImageMapView extends ImageView {

	private static final String LOG_TAG = "CyvaRaSingleImageMapView";
	private static final float DEFAULT_MAX_ZOOM_SCALE = 4f;

	public interface OnBitmapLoadedListener {
		void onBitmapLoaded();
	}

	private Activity mActivity;
	private SingleImageMap mSingleImageMap;
	private Bitmap mMapBitmap;
	private boolean mBitmapLoaded = false;
	private OnBitmapLoadedListener mOnBitmapLoadedListener;

	// Pins in map bitmap coordinates, in drawing order
	private final List<RectF> mPinRects = new ArrayList<RectF>();
	private final List<PointOfInterest> mPinPois = new ArrayList<PointOfInterest>();

	private boolean mLocationEnabled = false;
	private PointF mUserLocation;
	private TWImage mUserPinImage;
	private Bitmap mUserPinBitmap;

	// Map bitmap -> view (inside the padding)
	private final Matrix mMatrix = new Matrix();
	private boolean mNeedsInitialFit = false;
	private final float[] mMatrixValues = new float[9];

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private final int mTouchSlop;
	private final Paint mPinPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public CyvaRaSingleImageMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With MATRIX, the drawable is drawn through setImageMatrix, which carries all zoom and
		// pan.
		setScaleType(ScaleType.MATRIX);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed for the detector to get the scroll, tap and
				// double-tap events that follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScaleDetector.isInProgress()) {
					return false;
				}
				// distanceX/Y is the previous position minus the current one, hence the negation.
				mMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return openPoiAtViewPoint(e.getX(), e.getY());
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomBy(2f, e.getX(), e.getY());
				return true;
			}
		});
	}

	/**
	 * The activity that starts the screen of a tapped point of interest.
	 */
	public void setContext(Activity activity) {
		mActivity = activity;
	}

	public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
		mOnBitmapLoadedListener = listener;
		// The map is usually set in onCreate, before the listener (onResume)
		if (mBitmapLoaded && listener != null) {
			listener.onBitmapLoaded();
		}
	}

	/**
	 * Build the map bitmap with the pins of the points of interest drawn in, and show it.
	 * @return the bitmap, to be reused with initWithPreparedImage after a configuration change
	 */
	public Bitmap initWithMapAndPOIList(SingleImageMap singleImageMap, List<PointOfInterest> poiList, boolean locationEnabled) {
		mSingleImageMap = singleImageMap;
		mLocationEnabled = locationEnabled;

		// Pins are drawn into the bitmap, which needs a mutable one; an immutable source is copied
		// and then recycled.
		Bitmap bitmap = makeMutable(singleImageMap.getReducedBitmap());
		if (bitmap == null) {
			if (AppState.LOGGING) Log.e(LOG_TAG, "Unable to load the image of map " + singleImageMap.oid);
			return null;
		}
		buildPins(poiList, new Canvas(bitmap));
		setMapBitmap(bitmap);
		return bitmap;
	}

	/**
	 * Show a bitmap built earlier by initWithMapAndPOIList (the pins are already drawn in it).
	 */
	public void initWithPreparedImage(SingleImageMap singleImageMap, List<PointOfInterest> poiList, Bitmap preparedBitmap, boolean locationEnabled) {
		mSingleImageMap = singleImageMap;
		mLocationEnabled = locationEnabled;
		// The coordinate conversions need the map image to be known
		singleImageMap.getMapImage();

		// A null canvas only computes the pin rects for taps; the pins are already in
		// preparedBitmap.
		buildPins(poiList, null);
		setMapBitmap(preparedBitmap);
	}

	/**
	 * Show (or move) the user's pin at the latitude and longitude of userPoi.
	 */
	public void displayUserLocation(PointOfInterest userPoi) {
		if (!mLocationEnabled || mSingleImageMap == null || userPoi == null || userPoi.mMapPoint == null) {
			return;
		}
		PointF location = getBitmapPoint(userPoi.mMapPoint);
		if (location == null) {
			removeUserLocation();
			return;
		}

		TWImage pinImage = userPoi.getMapPinImage();
		// The pin bitmap is rebuilt only when the pin image changes; the old one is recycled
		// first.
		if (pinImage != mUserPinImage || mUserPinBitmap == null) {
			if (mUserPinBitmap != null) {
				mUserPinBitmap.recycle();
			}
			mUserPinImage = pinImage;
			mUserPinBitmap = (pinImage != null) ? pinImage.getImageAsBitmap() : null;
		}
		mUserLocation = location;
		invalidate();
	}

	public void removeUserLocation() {
		if (mUserLocation != null) {
			mUserLocation = null;
			invalidate();
		}
	}

	public Matrix getDisplayMatrix() {
		// A copy, so a caller can't move the map through it.
		return new Matrix(mMatrix);
	}

	public void restoreViewWithMatrix(Matrix matrix) {
		if (matrix == null) {
			return;
		}
		mMatrix.set(matrix);
		// A restored matrix replaces the initial fit that setMapBitmap scheduled.
		mNeedsInitialFit = false;
		applyMatrix();
	}

	/**
	 * Release the images. The map bitmap itself is kept while the activity is only being recreated,
	 * since the activity keeps it for reuse.
	 */
	public void unbindViewAndDisposeImages() {
		mOnBitmapLoadedListener = null;
		setImageDrawable(null);

		Activity activity = mActivity;
		if (activity == null && getContext() instanceof Activity) {
			activity = (Activity) getContext();
		}
		// The bitmap is recycled only when the activity is finishing or unknown. While it is being
		// recreated, the activity still holds the bitmap for initWithPreparedImage.
		if (mMapBitmap != null && (activity == null || activity.isFinishing())) {
			mMapBitmap.recycle();
		}
		mMapBitmap = null;
		mBitmapLoaded = false;

		if (mUserPinBitmap != null) {
			mUserPinBitmap.recycle();
			mUserPinBitmap = null;
		}
		mUserPinImage = null;
		mUserLocation = null;
		mPinRects.clear();
		mPinPois.clear();
		mActivity = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMapBitmap == null) {
			return super.onTouchEvent(event);
		}
		// Both detectors see every event; the scale detector comes first, so onScroll can ignore
		// moves made during a pinch.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first layout the size is 0 and fitMapToView returns early, leaving
		// mNeedsInitialFit set; the fit is done here once the size is known.
		if (mNeedsInitialFit) {
			fitMapToView();
		}
		else {
			applyMatrix();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mUserLocation != null && mUserPinBitmap != null && !mUserPinBitmap.isRecycled()) {
			// The user pin keeps its size at any zoom, centered on the location
			float[] point = { mUserLocation.x, mUserLocation.y };
			// The matrix maps into the padded area, so the padding is added back for the canvas.
			mMatrix.mapPoints(point);
			canvas.drawBitmap(mUserPinBitmap,
					point[0] + getPaddingLeft() - mUserPinBitmap.getWidth() / 2f,
					point[1] + getPaddingTop() - mUserPinBitmap.getHeight() / 2f,
					mPinPaint);
		}
	}

	// ---------- Building the map ----------

	private void setMapBitmap(Bitmap bitmap) {
		mMapBitmap = bitmap;
		// No density scaling: one drawable pixel is one bitmap pixel, like the pin rects
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		setImageBitmap(bitmap);

		mMatrix.reset();
		// The fit may still wait for the view size (see onSizeChanged).
		mNeedsInitialFit = true;
		fitMapToView();
		setImageMatrix(mMatrix);

		mBitmapLoaded = true;
		if (mOnBitmapLoadedListener != null) {
			mOnBitmapLoadedListener.onBitmapLoaded();
		}
	}

	private Bitmap makeMutable(Bitmap bitmap) {
		if (bitmap == null || bitmap.isMutable()) {
			return bitmap;
		}
		Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return mutableBitmap;
	}

	/**
	 * Compute the rect of each pin in map bitmap coordinates, and draw the pins if a canvas is given.
	 * A pin stands with the middle of its bottom edge on the point.
	 */
	private void buildPins(List<PointOfInterest> poiList, Canvas canvas) {
		mPinRects.clear();
		mPinPois.clear();
		if (poiList == null) {
			return;
		}
		// Example: mIconsScale 0 counts as 1; with mBitmapScaleFactor 0.5, a 40×60 pin becomes
		// 20×30 on the reduced bitmap.
		float pinScale = (mSingleImageMap.mIconsScale > 0 ? mSingleImageMap.mIconsScale : 1f) * mSingleImageMap.mBitmapScaleFactor;
		for (PointOfInterest poi : poiList) {
			PointF point = getBitmapPoint(poi.mMapPoint);
			TWImage pinImage = poi.getMapPinImage();
			BitmapFactory.Options size = (pinImage != null) ? pinImage.getImageSizeForBitmap() : null;
			if (point == null || size == null || size.outWidth <= 0) {
				if (AppState.LOGGING) Log.w(LOG_TAG, "No pin for point of interest " + poi.oid);
				continue;
			}
			// At least 1 pixel, so a tiny scale still leaves a tappable rect.
			int width = Math.max(1, Math.round(size.outWidth * pinScale));
			int height = Math.max(1, Math.round(size.outHeight * pinScale));
			// Example: point (100, 200) with a 20×30 pin gives the rect (90, 170, 110, 200).
			RectF pinRect = new RectF(point.x - width / 2f, point.y - height, point.x + width / 2f, point.y);
			if (canvas != null) {
				Bitmap pinBitmap = pinImage.getImageAsBitmapOfSize(width, height, getContext());
				if (pinBitmap != null) {
					canvas.drawBitmap(pinBitmap, pinRect.left, pinRect.top, mPinPaint);
					// Recycled at once; its pixels are now part of the map bitmap.
					pinBitmap.recycle();
				}
			}
			// mPinRects and mPinPois stay parallel: index i of one belongs to index i of the
			// other.
			mPinRects.add(pinRect);
			mPinPois.add(poi);
		}
	}

	/**
	 * The point in map bitmap coordinates, converting the latitude and longitude when the point has
	 * no map coordinates; null when it can't be placed.
	 */
	private PointF getBitmapPoint(MapPoint mapPoint) {
		// The latitude and longitude are converted only when no map values are set; the conversion
		// is expected to set mapValuesSet.
		if (!mapPoint.mapValuesSet && mapPoint.latLongSet()) {
			mSingleImageMap.convertCoordinates(mapPoint);
		}
		if (!mapPoint.mapValuesSet) {
			return null;
		}
		return mSingleImageMap.getImageCoordinatesAdjustedForBitmapScale(mapPoint);
	}

	// ---------- Zoom and pan ----------

	private float getViewWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private float getViewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private float getCurrentScale() {
		mMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/** The scale that shows the whole map; the map can't be zoomed out further. */
	private float getMinScale() {
		if (mMapBitmap == null || getViewWidth() <= 0 || getViewHeight() <= 0) {
			return getCurrentScale();
		}
		// Example: a 1000×500 view and a 2000×2000 bitmap give min(0.5, 0.25) = 0.25.
		return Math.min(getViewWidth() / mMapBitmap.getWidth(), getViewHeight() / mMapBitmap.getHeight());
	}

	/** The map's maximum zoom is relative to the pixels of the original map image. */
	private float getMaxScale() {
		float maxZoomScale = DEFAULT_MAX_ZOOM_SCALE;
		if (mSingleImageMap != null && mSingleImageMap.mMaxZoomScale > 0) {
			maxZoomScale = mSingleImageMap.mMaxZoomScale;
		}
		float bitmapScaleFactor = (mSingleImageMap != null && mSingleImageMap.mBitmapScaleFactor > 0) ? mSingleImageMap.mBitmapScaleFactor : 1f;
		// Example: mMaxZoomScale 4 with mBitmapScaleFactor 0.5 allows 8× on the reduced bitmap.
		// The result is never below the minimum scale.
		return Math.max(getMinScale(), maxZoomScale / bitmapScaleFactor);
	}

	private void fitMapToView() {
		if (mMapBitmap == null || getViewWidth() <= 0 || getViewHeight() <= 0) {
			return;
		}
		float scale = getMinScale();
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getViewWidth() - mMapBitmap.getWidth() * scale) / 2f,
				(getViewHeight() - mMapBitmap.getHeight() * scale) / 2f);
		mNeedsInitialFit = false;
		applyMatrix();
	}

	/** Zoom around a point given in view coordinates. */
	private void zoomBy(float factor, float focusX, float focusY) {
		float currentScale = getCurrentScale();
		if (currentScale <= 0) {
			return;
		}
		// Example: current scale 3, factor 2, max 4: new scale 4, so the applied factor is 4/3.
		float newScale = Math.max(getMinScale(), Math.min(getMaxScale(), currentScale * factor));
		float appliedFactor = newScale / currentScale;
		// The focus is moved into the padded area that the matrix works in.
		mMatrix.postScale(appliedFactor, appliedFactor, focusX - getPaddingLeft(), focusY - getPaddingTop());
		applyMatrix();
	}

	/** Keep the map on screen (centered when smaller than the view), then show the matrix. */
	private void applyMatrix() {
		if (mMapBitmap != null && getViewWidth() > 0 && getViewHeight() > 0) {
			// A restored matrix may come from another view size
			float scale = getCurrentScale();
			float allowedScale = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
			// Rescales around the view's center; the translation step below then puts the map back
			// in place.
			if (scale > 0 && allowedScale != scale) {
				mMatrix.postScale(allowedScale / scale, allowedScale / scale, getViewWidth() / 2f, getViewHeight() / 2f);
			}
			RectF bounds = new RectF(0, 0, mMapBitmap.getWidth(), mMapBitmap.getHeight());
			mMatrix.mapRect(bounds);
			// Translation is constrained separately on each axis.
			mMatrix.postTranslate(constrainedShift(bounds.left, bounds.right, getViewWidth()),
					constrainedShift(bounds.top, bounds.bottom, getViewHeight()));
		}
		setImageMatrix(mMatrix);
		invalidate();
	}

	private static float constrainedShift(float start, float end, float viewSize) {
		// Example: view 1000, map from 100 to 700: shift (1000 − 600) / 2 − 100 = 100, so the map
		// runs from 200 to 800.
		if (end - start <= viewSize) {
			return (viewSize - (end - start)) / 2f - start;
		}
		// A map larger than the view may not leave a gap: start 50 gives a shift of −50, end 900
		// in a 1000 view gives +100.
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	// ---------- Pin taps ----------

	private boolean openPoiAtViewPoint(float x, float y) {
		Matrix inverse = new Matrix();
		if (!mMatrix.invert(inverse)) {
			return false;
		}
		// Padding is removed before inverting, since the matrix maps into the padded area.
		float[] point = { x - getPaddingLeft(), y - getPaddingTop() };
		inverse.mapPoints(point);
		// A pin that is hit exactly wins over one that is only near the finger
		int index = findPinAt(point[0], point[1], 0);
		if (index < 0) {
			// The touch slop is in view pixels, so it is divided by the scale. Example: slop 16 at
			// scale 2 is 8 bitmap pixels; the 0.01 floor avoids dividing by zero.
			index = findPinAt(point[0], point[1], mTouchSlop / Math.max(getCurrentScale(), 0.01f));
		}
		if (index < 0) {
			return false;
		}
		openPoi(mPinPois.get(index));
		return true;
	}

	private int findPinAt(float x, float y, float slop) {
		// The last pin drawn is on top
		for (int i = mPinRects.size() - 1; i >= 0; i--) {
			// A copy, so the stored pin rect isn't inset.
			RectF hitRect = new RectF(mPinRects.get(i));
			hitRect.inset(-slop, -slop);
			if (hitRect.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	private void openPoi(PointOfInterest poi) {
		if (AppState.LOGGING) Log.i(LOG_TAG, "Pin tapped: " + poi.title);
		Uri poiUri = TWUtilities.getCyvaRaUriBuilder("poi").appendPath("" + poi.oid).build();
		Intent poiIntent = TWUtilities.getTWIntentForUri(poiUri);
		// Falls back to the view's own context when no activity was set.
		Context context = (mActivity != null) ? mActivity : getContext();
		try {
			context.startActivity(poiIntent);
		}
		catch (ActivityNotFoundException e) {
			if (AppState.LOGGING) Log.e(LOG_TAG, "No activity for " + poiUri);
		}
	}
}
