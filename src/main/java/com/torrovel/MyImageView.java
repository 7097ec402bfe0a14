/*
 * Shows one picture scaled through its image matrix. It uses the size given at construction until
 * a drawable reporting its own size is set. Every change of scale goes through the private zoomTo,
 * which scales the matrix about a point by the ratio of new scale to current scale, then calls
 * center to pull the picture back into place. The public zoomTo animates this through the view's
 * Handler, one step every STEP_MS, and a new call or detaching cancels any steps still pending.
 */
package com.torrovel;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A photo view of the gallery that zooms through its image matrix. It is built with the size of
 * the picture it shows; getScaleRate is the scale that fits that picture into the view, and
 * zoomTo moves the scale there (or anywhere else) in steps. The picture is kept centred where it
 * is smaller than the view and kept against the edges where it is larger.
 */
public class MyImageView extends ImageView {
	/**
	 * The delay between animation steps, about one frame at 60 frames per second.
	 */
	private static final long STEP_MS = 16;

	private int imageWidth;
	private int imageHeight;
	private final Matrix matrix = new Matrix();
	/**
	 * A scratch array for getValues, reused so getScale allocates nothing.
	 */
	private final float[] values = new float[9];
	private final Handler handler = new Handler();

	public MyImageView(Context context, int width, int height) {
		super(context);
		imageWidth = width;
		imageHeight = height;
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	/**
	 * The scale at which the whole picture just fits into the view.
	 */
	public float getScaleRate() {
		if (imageWidth <= 0 || imageHeight <= 0)
			return 1f;
		float w = areaWidth();
		float h = areaHeight();
		if (w <= 0 || h <= 0)
			return 1f;
		// For example, a 1280×720 picture in a 640×480 area gives min(0.5, 0.667) = 0.5: the width
		// fills the area and the height gets centred.
		return Math.min(w / imageWidth, h / imageHeight);
	}

	/**
	 * The current scale of the picture, 1 being its own size.
	 */
	public float getScale() {
		matrix.getValues(values);
		// Only the x scale is read. postScale here always gets the same factor on both axes, so it
		// equals the y scale, and a fresh matrix gives 1.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Moves the scale to the given value, keeping the point (centerX, centerY) of the view in
	 * place, over durationMs milliseconds; 0 or less sets it at once.
	 */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		// Cancels any animation still running, so two zooms never step against each other.
		handler.removeCallbacksAndMessages(null);
		if (durationMs <= 0) {
			zoomTo(scale, centerX, centerY);
			return;
		}

		final float startScale = getScale();
		final long startTime = SystemClock.uptimeMillis();
		handler.post(new Runnable() {
			public void run() {
				// Clamping elapsed makes the last step land exactly on the target. For example,
				// going from 1 to 2 over 200 ms gives 1.25 at 50 ms.
				float elapsed = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				zoomTo(startScale + (scale - startScale) * elapsed / durationMs, centerX, centerY);
				if (elapsed < durationMs)
					handler.postDelayed(this, STEP_MS);
			}
		});
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		float current = getScale();
		// A scale of zero or less is rejected, since the ratio below would flip the picture or
		// divide by zero.
		if (scale <= 0 || current <= 0)
			return;
		// The factor is relative to the current matrix: going from 0.5 to 0.75 posts a scale of
		// 1.5.
		float delta = scale / current;
		matrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(matrix);
	}

	/**
	 * Centres the picture on each axis where it is smaller than the view, and removes any gap at
	 * the edges where it is larger.
	 */
	private void center() {
		Drawable d = getDrawable();
		// Falls back to the constructor size when there is no drawable or it reports no intrinsic
		// size.
		float dw = (d != null && d.getIntrinsicWidth() > 0) ? d.getIntrinsicWidth() : imageWidth;
		float dh = (d != null && d.getIntrinsicHeight() > 0) ? d.getIntrinsicHeight() : imageHeight;
		RectF rect = new RectF(0, 0, dw, dh);
		// After mapping, rect is where the picture lies in view coordinates.
		matrix.mapRect(rect);

		float w = areaWidth();
		float h = areaHeight();
		float dx = 0, dy = 0;
		// For example, on a 600-wide area with the picture at 100..400 (300 wide), dx = 150 - 100
		// = 50, which moves it to 150..450.
		if (rect.width() <= w)
			dx = (w - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < w)
			dx = w - rect.right;

		if (rect.height() <= h)
			dy = (h - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < h)
			dy = h - rect.bottom;
		matrix.postTranslate(dx, dy);
	}

	// The size comes from the layout params until the view has been laid out.
	private float areaWidth() {
		int w = getWidth();
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Before layout getWidth is 0. A MATCH_PARENT or WRAP_CONTENT width is negative, so it
		// falls through to the screen width.
		if (w <= 0 && lp != null)
			w = lp.width;
		if (w <= 0)
			w = getResources().getDisplayMetrics().widthPixels;
		return w - getPaddingLeft() - getPaddingRight();
	}

	private float areaHeight() {
		int h = getHeight();
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Works the same way as areaWidth, using the height and the screen height.
		if (h <= 0 && lp != null)
			h = lp.height;
		if (h <= 0)
			h = getResources().getDisplayMetrics().heightPixels;
		return h - getPaddingTop() - getPaddingBottom();
	}

	// The picture follows the view's size (pinch zoom resizes the gallery's selected view).
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits the picture to the new size over 200 ms, about the view's centre.
		zoomTo(getScaleRate(), w / 2f, h / 2f, 200f);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops pending steps so the posted Runnable no longer keeps running for a detached view.
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
}
