/*
 * Tracks one touch at a time on a list: the row under the finger is found on down, moved and faded
 * while the finger drags it sideways, and on up either slid back or slid out. A slid-out row then
 * shrinks in height; the rows that finish are gathered and handed to the callback together,
 * highest position first, once every running dismiss has ended. After the callback the gathered
 * views get their offset, opacity and height back, since the list reuses them. mPaused, set by the
 * scroll listener, stops a new swipe from starting.
 */
package com.sysarex.gonnago.listeners;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Swipe to dismiss for the rows of a ListView: a row dragged sideways past half its width, or
 * flung sideways, slides out and its space closes; then the callback gets the positions of the
 * rows gone. A shorter drag slides the row back. Swiping pauses while the list scrolls (see
 * makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		/**
		 * @param reverseSortedPositions the adapter positions of the dismissed rows, highest first
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final OnDismissCallback mCallback;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private boolean mPaused;

	/** The row under the finger, while a touch lasts. */
	private View mDownView;
	/**
	 * Taken on down, as rows shift once others are removed; INVALID_POSITION keeps a row from
	 * being dismissed.
	 */
	private int mDownPosition;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	/** Rows sliding out; they are reported together once the last one has closed. */
	private final ArrayList<Dismissed> mDismissed = new ArrayList<Dismissed>();
	/**
	 * Raised when a slide-out starts and lowered when its shrink ends; report runs only when it
	 * falls back to zero.
	 */
	private int mRunningDismisses;

	private static class Dismissed {
		final View view;
		final int position;
		/**
		 * Saved before close changes it, so report can put the row's height back.
		 */
		final int layoutHeight;

		Dismissed(View view, int position) {
			this.view = view;
			this.position = position;
			this.layoutHeight = view.getLayoutParams().height;
		}
	}

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		mListView = listView;
		mCallback = callback;
		ViewConfiguration config = ViewConfiguration.get(listView.getContext());
		mSlop = config.getScaledTouchSlop();
		// 800 density-independent pixels a second, in screen pixels: at density 2 a fling needs
		// 1600 px/s.
		mMinFlingVelocity = (int) (800 * listView.getResources().getDisplayMetrics().density);
		mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
		mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * The scroll listener to set on the list: no swipe starts while the list scrolls.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mPaused = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (mPaused)
				return false;
			// Uses getX and getY, which are relative to the list and so match the children's hit
			// rectangles.
			mDownView = childAt((int) event.getX(), (int) event.getY());
			if (mDownView != null) {
				// Raw screen coordinates, because the row itself moves under the finger while it
				// is dragged.
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mDownPosition = mListView.getPositionForView(mDownView);
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
			}
			// The list still gets the touch, for clicks and scrolling.
			return false;
		}

		case MotionEvent.ACTION_MOVE: {
			// A null tracker means the down missed every row or was paused, so this touch is
			// ignored.
			if (mVelocityTracker == null || mPaused)
				break;
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			float deltaY = event.getRawY() - mDownY;
			// Starts a swipe once the sideways move passes the touch slop and beats the vertical
			// one: slop 16, dx 20, dy 10 starts it; dx 20, dy 30 leaves the list to scroll.
			if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
				mSwiping = true;
				// Keeps the list and its parents from taking the touch over for scrolling
				// mid-swipe.
				mListView.requestDisallowInterceptTouchEvent(true);
				// The list is told the touch is over, so the row is neither clicked nor pressed.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				ViewHelper.setTranslationX(mDownView, deltaX);
				// Fades with distance: on a list 1000 px wide, a 250 px drag gives opacity 0.75,
				// and 1000 px or more gives 0.
				ViewHelper.setAlpha(mDownView, Math.max(0f, 1f - Math.abs(deltaX) / mListView.getWidth()));
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null)
				break;
			boolean swiped = mSwiping;
			if (mSwiping) {
				mVelocityTracker.addMovement(event);
				// Velocity in pixels per second, the unit of both fling limits.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float velocityY = mVelocityTracker.getYVelocity();
				float deltaX = event.getRawX() - mDownX;
				// Integer half the list width: 1000 px needs a drag past 500 px.
				boolean far = Math.abs(deltaX) > mListView.getWidth() / 2;
				// A fling must be fast enough but within the platform maximum, more sideways than
				// vertical, and in the direction of the drag, so flicking back toward the start
				// cancels.
				boolean flung = Math.abs(velocityX) >= mMinFlingVelocity
						&& Math.abs(velocityX) <= mMaxFlingVelocity
						&& Math.abs(velocityX) > Math.abs(velocityY)
						&& (velocityX > 0) == (deltaX > 0);
				if ((far || flung) && mDownPosition != ListView.INVALID_POSITION)
					slideOut(mDownView, mDownPosition, deltaX > 0);
				else
					slideBack(mDownView);
			}
			reset();
			// A swipe consumes the up, so the list does not treat it as a click.
			if (swiped)
				return true;
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			if (mVelocityTracker == null)
				break;
			if (mSwiping)
				slideBack(mDownView);
			reset();
			break;
		}
		}
		return false;
	}

	private View childAt(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y))
				return child;
		}
		return null;
	}

	private void reset() {
		// Called only from up and cancel after their null checks, so the tracker is never null
		// here.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownView = null;
		mDownPosition = ListView.INVALID_POSITION;
		mSwiping = false;
	}

	private void slideBack(View view) {
		// Clears any end listener a previous animation left on this view's animator, so sliding
		// back never triggers close.
		ViewPropertyAnimator.animate(view).translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
	}

	private void slideOut(final View view, final int position, boolean toRight) {
		// Counted before the animation, so a second row dismissed meanwhile joins the same report.
		mRunningDismisses++;
		int width = mListView.getWidth();
		ViewPropertyAnimator.animate(view).translationX(toRight ? width : -width).alpha(0).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						close(view, position);
					}
				});
	}

	/**
	 * Shrinks the slid-out row to nothing, then reports.
	 */
	private void close(final View view, int position) {
		final Dismissed dismissed = new Dismissed(view, position);
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		// Shrinks the row from its current height down to one pixel over the short animation time.
		ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(mAnimationTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.height = (Integer) animation.getAnimatedValue();
				view.setLayoutParams(params);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mDismissed.add(dismissed);
				if (--mRunningDismisses == 0)
					report();
			}
		});
		animator.start();
	}

	private void report() {
		int[] positions = new int[mDismissed.size()];
		for (int i = 0; i < positions.length; i++)
			positions[i] = mDismissed.get(i).position;
		// Ascending sort then in-place reversal: positions 3, 7, 5 become 3, 5, 7 and then 7, 5,
		// 3, so removing them in order leaves the lower positions unchanged.
		Arrays.sort(positions);
		for (int i = 0; i < positions.length / 2; i++) {
			int tmp = positions[i];
			positions[i] = positions[positions.length - 1 - i];
			positions[positions.length - 1 - i] = tmp;
		}
		mCallback.onDismiss(mListView, positions);

		// The row views are recycled by the list, so they get their looks back.
		for (Dismissed dismissed : mDismissed) {
			ViewHelper.setAlpha(dismissed.view, 1f);
			ViewHelper.setTranslationX(dismissed.view, 0);
			ViewGroup.LayoutParams params = dismissed.view.getLayoutParams();
			params.height = dismissed.layoutHeight;
			dismissed.view.setLayoutParams(params);
		}
		// Emptied after each report, so the next batch starts fresh.
		mDismissed.clear();
	}
}
