/*
 * Draws a ring-shaped progress indicator with a percentage label in its centre. setValue, clear
 * and fill update the progress value and the paint mode, then invalidate the view. onDraw renders
 * the ring into an offscreen bitmap, erases the centre with a CLEAR-mode paint, and copies the
 * result onto the view canvas. onSizeChanged sets the diameter to the smaller side and scales the
 * label to match. Until the first size change the diameter is 0, so the ring draws nothing.
 */
package ru.brasazo.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CircleProgressBar extends RelativeLayout {

	/**
	 * Paint modes: empty ring (background only), partial arc over the background, and full
	 * foreground ring.
	 */
	private static final int PAINT_FLAG_CLEAR = 0;
	private static final int PAINT_FLAG_DRAW = 1;
	private static final int PAINT_FLAG_FILL = 2;
	private RelativeLayout progressbarRoot;
	private TextView progressbarText;
	private Paint paint;
	private Canvas tmpCanvas;
	private Bitmap bitmap;
	private Paint clearPaint;
	private int paintFlag = PAINT_FLAG_CLEAR;
	private int progressbarSize;
	private int barBackgroundColor = getResources().getColor(android.R.color.darker_gray);
	private int barForegroundColor = getResources().getColor(android.R.color.holo_blue_light);
	/**
	 * With the default max of 360, a value equals the sweep in degrees.
	 */
	private int progressbarCurrentValue = 0;
	/**
	 * Recomputed in onDraw from the current and max values; it is not read anywhere else.
	 */
	private int progressbarPercentValue = 0;
	private int progressbarMaxValue = 360;
	private DisplayMetrics metrics = getResources().getDisplayMetrics();


	public CircleProgressBar(Context context) {
		super(context);
		// Without this call a layout skips onDraw, so the ring would never be painted.
		setWillNotDraw(false);
		init(context);
	}


	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		init(context);
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so the root and label lookups below search the inflated
		// children.
		inflater.inflate(R.layout.circle_progress_bar, this, true);

		progressbarRoot = (RelativeLayout) findViewById(R.id.progressbar_root);
		progressbarText = (TextView) findViewById(R.id.progressbar_text);

		int[] theme = ThemeChooser.getAppTheme(context);
		if (theme[0] == R.color.color_theme_primary_1) {
			progressbarText.setTextColor(getResources().getColor(R.color.color_text_primary_dark));
		} else {
			progressbarText.setTextColor(getResources().getColor(R.color.color_text_primary_light));
		}

		if (progressbarText != null) {
			progressbarText.setText("0%");
		}

		paint = new Paint();
		paint.setAntiAlias(true);

		clearPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// Initial value 25 of 360: onePercent is 3.6, 25/3.6 truncates to 6%, and the sweep is
		// 6*3.6 = 21.6, cast to 21 degrees.
		setValue(25);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float onePercent;
		// Drawing fills the top-left square of side progressbarSize, so the same px serves as both
		// centre coordinates; for a size of 96 the radii are 48 and 38, giving a 10 px ring.
		int px = progressbarSize / 2;
		int bigRadius = progressbarSize / 2;
		int smallRadius = (int) (progressbarSize / 2.5f);

		// The CLEAR-mode inner circle erases only this bitmap's pixels, so the hole shows whatever
		// lies beneath the view.
		bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		tmpCanvas = new Canvas(bitmap);

		switch (paintFlag) {
			case PAINT_FLAG_CLEAR:
				tmpCanvas.drawColor(Color.TRANSPARENT);

				paint.setColor(barBackgroundColor);
				tmpCanvas.drawCircle(px, px, bigRadius, paint);
				tmpCanvas.drawCircle(px, px, smallRadius, clearPaint);
				break;
			case PAINT_FLAG_DRAW:
				// Example with max 200 and current 50: onePercent is 2.0, the percentage is 25,
				// and the arc sweeps 90 degrees clockwise from 270, which is the top.
				onePercent = progressbarMaxValue / 100.0f;
				progressbarPercentValue = (int) (progressbarCurrentValue / onePercent);

				paint.setColor(barBackgroundColor);
				tmpCanvas.drawCircle(px, px, bigRadius, paint);

				paint.setColor(barForegroundColor);
				tmpCanvas.drawArc(
						new RectF(0, 0, progressbarSize, progressbarSize),
						270,
						(int) (progressbarPercentValue * 3.6f), true, paint);

				tmpCanvas.drawCircle(px, px, smallRadius, clearPaint);
				// Only this mode writes the label from the computed percentage; clear and fill set
				// the text themselves.
				progressbarText.setText(progressbarPercentValue + "%");
				break;
			case PAINT_FLAG_FILL:
				// A full 360-degree foreground arc covers everything, so no background circle is
				// drawn first.
				tmpCanvas.drawColor(Color.TRANSPARENT);

				paint.setColor(barForegroundColor);
				tmpCanvas.drawArc(new RectF(0, 0, progressbarSize, progressbarSize), 270, 360, true, paint);

				tmpCanvas.drawCircle(px, px, smallRadius, clearPaint);
				break;
		}

		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d("Spinner", "width = " + w + " height = " + h);

		if (progressbarRoot != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressbarRoot.getLayoutParams();

			// Keeps the inflated root square at the smaller side; when w equals h the params are
			// left unchanged.
			if (w > h) {
				params.width = h;
				params.height = h;
				progressbarRoot.setLayoutParams(params);
			} else if (w < h) {
				params.width = w;
				params.height = w;
				progressbarRoot.setLayoutParams(params);
			}

			progressbarSize = Math.min(w, h);

			if (progressbarText != null) {
				// Example: with a size of 300 and density 2, the divisor is 7.5, so the text size
				// is 40 sp.
				progressbarText.setTextSize((int) (progressbarSize / ((3.5f * metrics.density) + 0.5f)));
			}

		} else {
			// Fallback diameter in pixels, used when the inflated root was not found.
			progressbarSize = 96;
		}
		Log.d("Spinner", "progressbarSize = " + progressbarSize);
	}

	public void clear() {
		progressbarText.setText("0%");
		progressbarCurrentValue = 0;
		paintFlag = PAINT_FLAG_CLEAR;
		invalidate();
	}

	public void fill() {
		progressbarText.setText("100%");
		progressbarCurrentValue = progressbarMaxValue;
		paintFlag = PAINT_FLAG_FILL;
		invalidate();
	}

	public int getValue() {
		return progressbarCurrentValue;
	}

	/**
	 * Does not clamp or redraw the current value; the new max takes effect on the next setValue
	 * call or draw.
	 */
	public void setMax(int value) {
		progressbarMaxValue = value;
	}

	public int getMax() {
		return progressbarMaxValue;
	}


	public void setTextColor(int color) {
		progressbarText.setTextColor(color);
	}

	public void setForegroundColor(int color) {
		barForegroundColor = color;
		// Reapplies the current value to trigger a repaint; a value of 0 goes through clear and
		// max goes through fill.
		setValue(progressbarCurrentValue);
	}

	@Override
	public void setBackgroundColor(int color) {
		barBackgroundColor = color;
		setValue(progressbarCurrentValue);
	}


	/**
	 * Returns true only when value is strictly between 0 and max. At or above max it fills and at
	 * or below 0 it clears, both returning false; with max 360, setValue(360) fills.
	 */
	public boolean setValue(int value) {
		if (value >= progressbarMaxValue) {
			fill();
			return false;
		} else if (value <= 0) {
			clear();
			return false;
		} else {
			progressbarCurrentValue = value;
			paintFlag = PAINT_FLAG_DRAW;
			invalidate();
			return true;
		}
	}
}
