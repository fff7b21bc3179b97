// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps Android API v2 (Google Play
// services are not served here). A plain renderer: on a sea-coloured background its view draws each
// polyline as straight lines in its colour and width, and each marker's bitmap (or a red dot when it
// has none) at its anchor, placing positions by a simple projection around the camera's centre:
// 256 dp * 2^zoom for 360 degrees, the same scale for latitude. A tap on a marker calls
// onMarkerClick and, unless that returns true, shows the adapter's getInfoWindow view (or
// getInfoContents) above the marker; a tap on that view calls onInfoWindowClick; a tap elsewhere
// hides it and calls onMapClick with the tapped position. Listeners get the Marker addMarker returned.
// A test can read the markers and polylines added.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private static final int SEA = 0xffcfe3f0;
	private static final int DOT = 0xffd03030;
	private static final int DOT_DP = 16;

	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng centre = new LatLng(0, 0);
	private float zoom = 2;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private MapView view;
	private Marker infoWindowMarker;

	GoogleMap() {
	}

	/** The view that draws this map; SupportMapFragment shows it. */
	View makeView(Context context) {
		view = new MapView(context);
		return view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
		redraw();
	}

	public void animateCamera(CameraUpdate update) {
		centre = update.target;
		zoom = update.zoom;
		redraw();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Stand-in only: the markers added so far, in order, for a test to inspect. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in only: the polylines added so far, in order, for a test to inspect. */
	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	private void redraw() {
		if (view != null) {
			view.requestLayout();
			view.invalidate();
		}
	}

	private class MapView extends FrameLayout {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final FrameLayout infoWindow;
		private float downX, downY;

		MapView(Context context) {
			super(context);
			setWillNotDraw(false);
			setBackgroundColor(SEA);
			// Holds the shown info window and takes every tap on it, as the real window is a picture.
			infoWindow = new FrameLayout(context) {
				@Override
				public boolean onInterceptTouchEvent(MotionEvent event) {
					return true;
				}
			};
			infoWindow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInfoWindowClickListener != null && infoWindowMarker != null) {
						onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
					}
					redraw();
				}
			});
			addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		private float pixelsPerDegree() {
			return 256 * getResources().getDisplayMetrics().density * (float) Math.pow(2, zoom) / 360;
		}

		private float x(LatLng point) {
			return getWidth() / 2f + (float) (point.longitude - centre.longitude) * pixelsPerDegree();
		}

		private float y(LatLng point) {
			return getHeight() / 2f - (float) (point.latitude - centre.latitude) * pixelsPerDegree();
		}

		private RectF bounds(Marker marker) {
			float dot = DOT_DP * getResources().getDisplayMetrics().density;
			float width = marker.getIcon() != null ? marker.getIcon().getBitmap().getWidth() : dot;
			float height = marker.getIcon() != null ? marker.getIcon().getBitmap().getHeight() : dot;
			float left = x(marker.getPosition()) - marker.getAnchorU() * width;
			float top = y(marker.getPosition()) - marker.getAnchorV() * height;
			return new RectF(left, top, left + width, top + height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (PolylineOptions line : polylines) {
				paint.setColor(line.getColor());
				paint.setStrokeWidth(line.getWidth());
				for (int i = 1; i < line.getPoints().size(); i++) {
					LatLng from = line.getPoints().get(i - 1), to = line.getPoints().get(i);
					canvas.drawLine(x(from), y(from), x(to), y(to), paint);
				}
			}
			for (Marker marker : markers) {
				if (marker.getIcon() != null) {
					canvas.drawBitmap(marker.getIcon().getBitmap(), null, bounds(marker), null);
				} else {
					paint.setColor(DOT);
					canvas.drawOval(bounds(marker), paint);
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (infoWindowMarker != null) {
				RectF marker = bounds(infoWindowMarker);
				int width = infoWindow.getMeasuredWidth(), height = infoWindow.getMeasuredHeight();
				int windowLeft = (int) (marker.centerX() - width / 2f), windowTop = (int) marker.top - height;
				infoWindow.layout(windowLeft, windowTop, windowLeft + width, windowTop + height);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
					tap(event.getX(), event.getY());
				}
			}
			return true;
		}

		private void tap(float x, float y) {
			Marker tapped = null;
			for (int i = markers.size() - 1; i >= 0 && tapped == null; i--) {
				if (bounds(markers.get(i)).contains(x, y)) {
					tapped = markers.get(i);
				}
			}
			if (tapped != null) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(tapped)) {
					showInfoWindow(tapped);
				}
			} else {
				showInfoWindow(null);
				if (onMapClickListener != null) {
					float pixelsPerDegree = pixelsPerDegree();
					onMapClickListener.onMapClick(new LatLng(centre.latitude - (y - getHeight() / 2f) / pixelsPerDegree,
							centre.longitude + (x - getWidth() / 2f) / pixelsPerDegree));
				}
			}
			redraw();
		}

		/** Shows the adapter's window for the marker, or none when the marker is null or it gives none. */
		private void showInfoWindow(Marker marker) {
			infoWindow.removeAllViews();
			infoWindowMarker = null;
			View window = null;
			if (marker != null && infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(marker);
				if (window == null) {
					window = infoWindowAdapter.getInfoContents(marker);
				}
			}
			if (window != null) {
				if (window.getParent() != null) {
					((ViewGroup) window.getParent()).removeView(window);
				}
				infoWindow.addView(window);
				infoWindowMarker = marker;
			}
		}
	}
}
