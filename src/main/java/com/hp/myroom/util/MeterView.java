/*
 * Draws a vertical bar meter as stacked green horizontal lines rising from the bottom, with a
 * background bitmap drawn over them and centred. The value set through setCurrentValue is drawn as
 * a fraction of maxValue. Each change posts a redraw, so callers off the UI thread can update it.
 */
package com.hp.myroom.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MeterView extends View {
	private static final float SCALE_HT = 0.8f;
	private Bitmap _bmp = null;
	private float maxValue = 100;
	private float curValue = 0;
	private Paint paint = new Paint();
	private int LINE_THICKNESS =1, LINE_GAP = 3;
	private int MARGIN = 5;
	
	public MeterView(Context context) {
		super(context);
		
		// initialize the paint variable
		init();
	}

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
		// initialize the paint variable
		init();
    }

    public MeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
		// initialize the paint variable
		init();
    }
	
	private void init() {
		paint.setColor(Color.GREEN);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// The resource is decoded into a bitmap that onDraw paints itself, not set as the View's
		// own background.
		_bmp = BitmapFactory.decodeResource(getResources(), resid);
		this.postInvalidate();
	}
	
	public void setMaxValue(float value) {
		maxValue = value;
	}

	public void setLineThickness(int value) {
		LINE_THICKNESS = value;
	}

	public void setLineGap(int value) {
		LINE_GAP = value;
	}

	public void setCurrentValue(float value) {
		// Changes under 0.001 are ignored, which avoids redraws that would look the same.
		if (Math.abs(curValue - value) < 0.001) {
			return;
		}
		this.curValue = value;
		this.postInvalidate();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// measure height to be closer to 1:1 ratio
    	int hht = MeasureSpec.getSize(heightMeasureSpec);
       	// The width takes the full offered height and the height takes 80% of it: an offered
       	// height of 100 gives 100 wide by 80 high.
       	int ht = (int) (hht * SCALE_HT);
       	int wd = hht * 1;
    	setMeasuredDimension(wd, ht);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		// draw the progress bar
		if ( curValue >= 0.0001 ) {
			float width = this.getWidth();
			width -= MARGIN * 2;
			float ht = this.getHeight();
			// Bar height in pixels. A value of 0.45 with max 1 in an 80 px view gives 36 px,
			// starting at y 44; with a line every LINE_THICKNESS+LINE_GAP = 4 px, that is 9 lines.
			int curHt = (int) (curValue * ht / maxValue);
			float startY = ht - curHt;
			for(int i=0; i<curHt; i+=LINE_THICKNESS+LINE_GAP) {
				float newY = startY + i;
				canvas.drawRect(MARGIN, newY, MARGIN + width, newY+LINE_THICKNESS, paint);
			}
		}

		// draw the background
		Bitmap currentBmp = _bmp;
		if ( currentBmp != null ) {
			int ht = currentBmp.getHeight();
			int wd = currentBmp.getWidth();

			int parentWd = this.getWidth();
			int parentHt = this.getHeight();
			float maxParentHt = SCALE_HT * parentHt;
			if ( ht > maxParentHt ) {
				// scale the background down to fit the height
				float scale = maxParentHt / ht;
				float newWd = wd * scale;
				wd = (int) newWd;
				ht = (int) maxParentHt;
				// The scaled bitmap replaces _bmp, so each decoded resource is scaled once and not
				// on every draw.
				currentBmp = Bitmap.createScaledBitmap(currentBmp, wd, ht, false);
				_bmp = currentBmp;
			}

			// center the background horizontally and vertically
			int xLoc = (parentWd - wd) / 2;
			// Negative offsets, which come from a bitmap wider or taller than the view, are
			// clamped to the top-left corner.
			if (xLoc < 0) {
				xLoc = 0;
			}
			int yLoc = (parentHt - ht) / 2;
			if (yLoc < 0) {
				yLoc = 0;
			}
			canvas.drawBitmap(currentBmp, xLoc, yLoc, null);
		}
	}
}
