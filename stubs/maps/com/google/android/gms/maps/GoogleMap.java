// Stand-in for Google Play Services, which needs a phone with Play Services: see README.
// A plain map: a view that shows the markers on a Web Mercator plane around the camera's
// target, and turns a tap into onMarkerClick (on a marker) or onMapClick (with the LatLng under it).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    private static final double TILE = 256;
    private static final float MAX_ZOOM = 21;
    private static final float MARKER_TOUCH_RADIUS = 48;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        redraw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            target = update.position.target;
            zoom = update.position.zoom;
        } else {
            LatLngBounds b = update.bounds;
            double x1 = worldX(b.southwest.longitude), x2 = worldX(b.northeast.longitude);
            double y1 = worldY(b.northeast.latitude), y2 = worldY(b.southwest.latitude);
            target = new LatLng(latitude((y1 + y2) / 2), longitude((x1 + x2) / 2));
            double fitX = Math.log((update.width - 2.0 * update.padding) / ((x2 - x1) * TILE)) / Math.log(2);
            double fitY = Math.log((update.height - 2.0 * update.padding) / ((y2 - y1) * TILE)) / Math.log(2);
            zoom = (float) Math.min(MAX_ZOOM, Math.min(fitX, fitY));
        }
        redraw();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    View createView(Context context) {
        view = new MapView(context);
        return view;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    // Mercator plane with the world as the unit square
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private double scale() {
        return TILE * Math.pow(2, zoom);
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Map<Integer, Bitmap> icons = new HashMap<>();

        MapView(Context context) {
            super(context);
            // Only this flat colour is drawn under the markers, with no map tiles, unlike Google
            // Maps.
            setBackgroundColor(Color.rgb(0xE8, 0xF5, 0xE9));
            setClickable(true);
        }

        float screenX(LatLng point) {
            return (float) ((worldX(point.longitude) - worldX(target.longitude)) * scale() + getWidth() / 2.0);
        }

        float screenY(LatLng point) {
            return (float) ((worldY(point.latitude) - worldY(target.latitude)) * scale() + getHeight() / 2.0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setTextSize(28);
            paint.setColor(Color.rgb(0x1B, 0x5E, 0x20));
            for (Marker marker : markers) {
                float x = screenX(marker.getPosition()), y = screenY(marker.getPosition());
                Bitmap icon = icons.computeIfAbsent(marker.getIconResource(), id -> BitmapFactory.decodeResource(getResources(), id));
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
                }
                // Each title is drawn beside its marker at all times, whereas Google Maps shows a
                // title only in the marker's info window.
                if (marker.getTitle() != null) {
                    canvas.drawText(marker.getTitle(), x + 30, y + 10, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the lifting finger is acted on, so the map can't be panned or pinch-zoomed
            // here, unlike Google Maps, whose gestures do both.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            Marker nearest = null;
            double nearestDistance = MARKER_TOUCH_RADIUS;
            for (Marker marker : markers) {
                double d = Math.hypot(screenX(marker.getPosition()) - event.getX(), screenY(marker.getPosition()) - event.getY());
                if (d <= nearestDistance) {
                    nearest = marker;
                    nearestDistance = d;
                }
            }
            if (nearest != null) {
                // When the listener is absent or returns false, this only recentres on the marker,
                // while Google Maps also opens the marker's info window if it has one.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(nearest)) {
                    target = nearest.getPosition();
                }
            } else if (mapClickListener != null) {
                double x = worldX(target.longitude) + (event.getX() - getWidth() / 2.0) / scale();
                double y = worldY(target.latitude) + (event.getY() - getHeight() / 2.0) / scale();
                mapClickListener.onMapClick(new LatLng(latitude(y), longitude(x)));
            }
            invalidate();
            return true;
        }
    }
}
