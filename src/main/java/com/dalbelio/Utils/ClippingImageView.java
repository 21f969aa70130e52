/*
 * Draws a progress bar: a clipped slice of the loadBar bitmap, a spinning, fading divider bitmap
 * at its edge, and a percentage with an optional status line, rendered through a detached
 * TextView. setImage must run before the first draw, since draw reads both bitmaps. playInfinity
 * starts a background task that cycles the percent from 0 to 1 and feeds it to setPercent on the
 * UI thread. stop, or switching to CONTROLL, ends that loop, and callers then drive setPercent
 * themselves.
 */
package com.dalbelio.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ClippingImageView extends View {
	public enum ProgressState{
		NONE,
		INFINITY,
		CONTROLL
	}
	/**
	 * Fraction of progress, expected in 0..1; it scales both the bar width and the bitmap slice.
	 */
	private float percent;	
	ProgressState progressState = ProgressState.NONE;
	private Bitmap devider;
	private Bitmap loadBar;
	private String status;
	LinearLayout layout;
	TextView textView;
	
	/**
	 * Volatile because the background loop reads it to detect that it has been replaced or
	 * dropped.
	 */
	private volatile AsyncTask<Object, Float, Object> progressTask = null;
	/**
	 * Exit flag for the background loop, set by stop and cleared by playInfinity.
	 */
	Boolean isEnd = false;
	
	public ClippingImageView(Context context) {
		super(context);
		init();
	}

	public ClippingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClippingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		textView = new TextView(getContext());
		textView.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
		textView.setTextColor(Color.BLACK);
		textView.setVisibility(View.VISIBLE);
		textView.setTextSize(14.0f);
		textView.setText("");
		
		layout = new LinearLayout(getContext());
		layout.addView(textView);
		// The layout is never attached to a window, so it is measured and laid out by hand on a
		// 4000x4000 area, which lets draw paint it straight onto the canvas.
		layout.measure(0, 0);
		layout.layout(0, 0, 4000, 4000);
		
		status = null;
	}
	
	/**
	 * After this, draw skips the text, because layout is null.
	 */
	public void Destroy() {
		if (ProgressState.INFINITY == progressState) {
			stop();
		}
		
		if (layout != null) {
			layout.removeAllViews();
			layout = null;
			textView = null;
		}
	}
	
	/**
	 * INFINITY hides the text, CONTROLL shows it and ends any running loop, and NONE only records
	 * the state.
	 */
	public void changeStateProgress(ProgressState state) {
		if (state == progressState) {
			return;
		}
		synchronized (progressState) {
			progressState = state;
		}
		switch (progressState) {
			case INFINITY:
				textView.setVisibility(GONE);
				break;
			case CONTROLL:
				textView.setVisibility(VISIBLE);
				stop();
				break;
			default:

				break;
		}
	}
	
	@Override
    public void draw(Canvas canvas) {
		
		 // Example: view width 400 and percent 0.25 give partWidth 100, and the source rect takes
		 // the left 25% of loadBar, so the bitmap is clipped rather than squashed.
		 int partWidth = (int)(getWidth() * percent);
		 int height = getHeight();
		 Rect srcRect = new Rect(0, 0, (int)(loadBar.getWidth() * percent), loadBar.getHeight());
		 
		 Rect dstRect = new Rect(0, 0, partWidth, height);
		 canvas.drawBitmap(loadBar, srcRect, dstRect, null); 

		 
		 // Centers the divider on the bar's right edge and on the view's vertical middle.
		 int dX = partWidth - (int)(devider.getWidth()*0.5f);
		 int dY = (int)(height*0.5f) - (int)(devider.getHeight()*0.5f);

		 
		 Paint paint = new Paint();
		 // fade the divider in over the first and out over the last 20% of progress
		 float alphaK = Math.min(percent >= 0.8f?(1.0f - percent):percent, 0.2f)/0.2f;
		 // Example: percent 0.5 gives min(0.5, 0.2)/0.2 = 1, so alpha is 255; percent 0.9 gives
		 // 0.1/0.2 = 0.5, so alpha is 127.
		 paint.setAlpha((int)(alphaK*255));
		 Matrix matrix = new Matrix();
		 // Spins two full turns over the whole 0..1 range, rotating about the divider's own center
		 // before it is moved into place.
		 matrix.preRotate(percent*360*2, devider.getWidth()*0.5f, devider.getHeight()*0.5f);
		 matrix.postTranslate(dX, dY);
		 canvas.drawBitmap(devider, matrix, paint);
		 if (layout != null) {
			 canvas.translate(dX + devider.getWidth(), dY);			 
			 // Truncates, so 0.999 shows as 99%.
			 String text = (int)(percent*100.0f) + "%";
			 if (status != null) {
				 text += "\n" + status;
			 }
			 textView.setText(text);
			 layout.draw(canvas);
		 }
	}
	
	public ProgressState getStateProgress() {
		return progressState;
	}
	
	public void playInfinity() {
		changeStateProgress(ProgressState.INFINITY);
		synchronized (isEnd) {
			isEnd = false;
		}
		AsyncTask.Status status = AsyncTask.Status.FINISHED;
		if (progressTask != null) {
			status = progressTask.getStatus();
		}
		// A new task is created and started only when there is none or the previous one has finished.
		if (AsyncTask.Status.FINISHED == status) {
			progressTask = new AsyncTask<Object, Float, Object>() {
				float _percent;
				@Override
				protected Object doInBackground(Object... arg0) {
					while (true) {
						long start = SystemClock.uptimeMillis();
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							// An interrupt is only printed, and the loop keeps running.
							e.printStackTrace();
						}
						long end = SystemClock.uptimeMillis();
						// The increment is elapsed ms / 100 * 0.03, so a 30 ms sleep adds about
						// 0.009, and one 0-to-1 sweep takes about 3.3 s before wrapping to 0.
						_percent += (end - start) / 100.0f * 0.03f;
						_percent = _percent > 1.0f?0.0f:_percent;
						publishProgress(_percent);
							
						synchronized (isEnd) {
							// A task that stop has dropped ends even when playInfinity has cleared isEnd since.
							if (isEnd || progressTask != this) {
								break;
							}
						}
					}
					// Resets the bar to empty once the loop ends.
					publishProgress(0.0f);
					return null;
				}
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					_percent = 0.0f;
				}
				@Override
				protected void onProgressUpdate(Float... values) {
					super.onProgressUpdate(values);
					// Runs on the UI thread; a null status keeps the last status text.
					setPercent(values[0], null);
				}};
			Utils.executeAsyncTask(progressTask, new Object());
		}
	}
	
	public void setImage(@NonNull Bitmap loadBar, @NonNull Bitmap devider) {
		// Without this the view is not drawn, so draw would never be called.
		setWillNotDraw(false);
		
		this.devider = devider;
		this.loadBar = loadBar;
	}
	
	public void setPercent(float percent, String status) {
		this.percent = percent;
		if (status != null) {
			this.status = status;
		}
		invalidate();
	}
	
	public void stop() {
		synchronized (isEnd) {
			isEnd = true;
		}
		// The running task ends by itself at its next check of isEnd and progressTask.
		progressTask = null;
	}
}
