// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one MapView. It keeps the markers, polygons, polylines, circles and tile overlays added until clear()
 * is called, keeps the camera (target and zoom) and calls the listeners set on it. Taps are
 * simulated with the click methods; snapshot callbacks are posted to the main looper.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Size used while the view has not been laid out yet. */
    static final int DEFAULT_WIDTH = 1080;
    static final int DEFAULT_HEIGHT = 1920;
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface OnMarkerClickListener {
        /** Returns true when it has handled the click, so no info window is shown. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to use the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindowView;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(markers, new Marker(options, markers));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(polygons, new Polygon(options, polygons));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(polylines, new Polyline(options, polylines));
    }

    public Circle addCircle(CircleOptions options) {
        return add(circles, new Circle(options, circles));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(tileOverlays, new TileOverlay(options.getTileProvider()));
    }

    private static <T> T add(List<T> list, T drawn) {
        list.add(drawn);
        return drawn;
    }

    /** Removes everything drawn. */
    public void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        infoWindowView = null;
        markers.clear();
        polygons.clear();
        polylines.clear();
        circles.clear();
        tileOverlays.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** Null goes back to the default style. Returns false when the style is not a JSON array. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition to = update.move.apply(cameraPosition, width(), height());
        // Zoom is always clamped to 2–21 here, whatever the map type.
        cameraPosition = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)));
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, width(), height());
    }

    /** Posts a blank bitmap of the view's size. */
    public void snapshot(SnapshotReadyCallback callback) {
        // The bitmap is blank, while the library's snapshot holds the rendered map.
        Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Not in the real API: taps, simulated for tests and screens, and what is drawn.

    /**
     * A tap on a marker of this map: calls the marker click listener and, unless it
     * returns true, shows the marker's info window (made by the InfoWindowAdapter, if any).
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) return;
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        // Only the window is shown; the library's default handling also moves the camera to the
        // marker.
        marker.showInfoWindow();
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            // The contents view is kept as it is, while the library wraps getInfoContents in its
            // default window frame.
            if (infoWindowView == null) infoWindowView = infoWindowAdapter.getInfoContents(marker);
        }
    }

    /** A tap on a clickable polygon of this map. */
    public void clickPolygon(Polygon polygon) {
        if (polygons.contains(polygon) && polygon.isClickable()
                && onPolygonClickListener != null) {
            onPolygonClickListener.onPolygonClick(polygon);
        }
    }

    /** A tap on the shown info window of a marker of this map. */
    public void clickInfoWindow(Marker marker) {
        if (markers.contains(marker) && marker.isInfoWindowShown() && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The view the InfoWindowAdapter made on the last clickMarker that showed a window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(tileOverlays);
    }

    private int width() {
        // Falls back to 1080x1920 before layout, where the library works only with the real
        // laid-out size.
        return view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
    }
}
