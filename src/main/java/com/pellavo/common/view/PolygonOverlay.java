/*
 * Parses a space-separated list of longitude,latitude tuples into GeoPoints and draws them as a
 * closed red outline on each non-shadow pass.
 */
package com.pellavo.common.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class PolygonOverlay extends Overlay {

    private List<GeoPoint> coords = new ArrayList<GeoPoint>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PolygonOverlay(String kml) {
        // Tuples must be separated by single spaces, with longitude first; any third value, such
        // as altitude, is ignored. Degrees are scaled by 1e6 and truncated, so 13.4,52.5 becomes
        // latitude 52500000 and longitude 13400000.
        String[] tuples = kml.split(" ");
        for (String tuple : tuples) {
            String[] coord = tuple.split(",");
            GeoPoint gp = new GeoPoint(
                    (int) (Double.parseDouble(coord[1]) * 1e6),
                    (int) (Double.parseDouble(coord[0]) * 1e6));
            coords.add(gp);
        }
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            Projection pj = mapView.getProjection();
            Point temp = new Point();
            // Holds 4n+4 floats for n vertices. drawLines reads them four at a time as x0,y0,x1,y1
            // segments; the last one closes the outline.
            float[] points = new float[(coords.size() * 4) + 4];
            // Drawing needs at least one vertex. Because the array starts with the first vertex,
            // the first segment runs from that vertex to itself, and the loop then links each
            // vertex to the next.
            pj.toPixels(coords.get(0), temp);
            points[0] = temp.x;
            points[1] = temp.y;
            for (int i = 0; i < coords.size(); i++) {

                pj.toPixels(coords.get(i), temp);
                // Each vertex ends one segment and starts the next
                points[2 + 4 * i] = points[4 + 4 * i] = temp.x;
                points[3 + 4 * i] = points[5 + 4 * i] = temp.y;
            }
            pj.toPixels(coords.get(0), temp);
            points[points.length - 2] = temp.x;
            points[points.length - 1] = temp.y;
            canvas.drawLines(points, paint);
        }
    }
}
