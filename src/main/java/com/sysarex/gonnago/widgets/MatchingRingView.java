/*
 * Draws a circular percentage indicator. It paints a grey disc, then an orange pie wedge covering
 * the percentage clockwise from twelve o'clock, then a white disc on top that leaves only an outer
 * band visible. setPercent stores the value and invalidates the view so onDraw repaints with it. A
 * single Paint and RectF are created in init and reused on every draw, so onDraw allocates
 * neither.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sysarex.gonnago.R;

public class MatchingRingView extends View {
	private Paint mPaint;
	private RectF mOval;
	private boolean mAttached;
	/**
	 * Shows a full ring until setPercent is called.
	 */
	private int percent = 100;
	private boolean mReverse;

	public MatchingRingView(Context context) {
		this(context, null);
		
		init();
	}	
	
	public MatchingRingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
		init();
	}
		
	public MatchingRingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init() {
		mPaint = new Paint();
        mPaint.setStrokeWidth(5f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mOval = new RectF();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mAttached) { mAttached = true;	}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAttached) { mAttached = false;	}
	}
	
	public void setPercent(int percent) {
		this.percent = percent;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int startAngle = 0;
		// Integer math truncates: 75 gives 270 degrees, and 33 gives 118.
		int sweep = 360 * percent / 100;
		// Height is taken from the width, so the ring is drawn as a square of the view's width.
		int width = getWidth(), height = width;
		
		int cx = width/2, cy = height/2, radius = width/2 -1;
		startAngle = -90;
		int circleColor = this.getResources().getColor(R.color.itinerary_card_friend_match_circle_orange);		
		int bgColor = this.getResources().getColor(R.color.itinerary_card_friend_match_circle_grey);		
		// The white centre has radius width/2 - 8, which leaves an outer band about 8 pixels wide
		// showing the grey and orange below.
		int minPadding = 8;
		
		//bg circle
		Paint bgPaint = mPaint;		
		bgPaint.setColor(bgColor);
		canvas.drawCircle(width/2, height/2, radius, bgPaint);
		
		//circle pie
		RectF oval = mOval;
		Paint sectorPaint = mPaint;
		
		// The shared paint's colour is reset before each shape, so the three draws must stay in
		// this order.
		sectorPaint.setColor(circleColor);
		oval.set(cx - width/2, cy - height/2, cx + width/2, cy + height/2);
		canvas.drawArc(oval, startAngle, sweep, true, sectorPaint);
		
		//center
		radius = width/2 - minPadding;
		Paint middlePaint = mPaint;
		middlePaint.setColor(Color.WHITE);
		canvas.drawCircle(width/2, height/2, radius, middlePaint);
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void finalize() throws Throwable {
		mOval = null;
		mPaint = null;
		super.finalize();
	}

}
