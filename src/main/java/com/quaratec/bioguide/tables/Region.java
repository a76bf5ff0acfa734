/*
 * Holds one row of the region table, including a compressed outline, and answers whether a point
 * lies in the region. decodeShape inflates the shape bytes and parses the nested JSON arrays into
 * a GeoShape of polygons. GeoShape.isInside counts edge crossings over all polygons and treats
 * points near an edge as inside. As in the other tables, the Parcel constructor and writeToParcel
 * must keep the same field order.
 */
package com.quaratec.bioguide.tables;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class Region implements Parcelable {
    public static final String TABLE_NAME = "region";

    public static final String COL_ID               = "id";
    public static final String COL_NAME             = "name";
    public static final String COL_MIN_LONGITUDE    = "min_longitude";
    public static final String COL_MAX_LONGITUDE    = "max_longitude";
    public static final String COL_MIN_LATITUDE     = "min_latitude";
    public static final String COL_MAX_LATITUDE     = "max_latitude";
    public static final String COL_LONGITUDE_ADD_360= "longitude_add_360";
    public static final String COL_SOURCE           = "source";
    public static final String COL_SHAPE            = "shape";
    public static final String COL_ISO_2CHAR        = "iso_2char";

    public static final String PARCELABLE_NAME = "com.quaratec.Region";
    public static final String TAG = "Region";

    /**
     * The constructor takes latitude first, but the stored JSON lists longitude first, so
     * decodeShape swaps the two values.
     */
    public static class GeoPoint {
        public double latitude;
        public double longitude;

        public GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return "[" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "]";
        }
    }

    public static class GeoShape {
        public List<List<GeoPoint>> polygons;

        private static final double TOLERANCE_AT_EQUATOR_IN_KM = 5.0;

        /**
         * This is the half-width, in degrees of latitude, of the band around each edge inside
         * which a point counts as on the boundary.
         */
        private static final double LATITUDE_TOLERANCE_IN_DEGREES = 0.045;

        GeoShape() {
            polygons = new ArrayList<>(0);
        }

        /**
         * Divides by cos(latitude) so the longitude margin matches the latitude band in ground
         * distance as meridians converge. For example, at latitude 60 the cosine is 0.5, so 0.045
         * becomes 0.09 degrees. Near the poles the result grows without bound.
         */
        private double getLongitudeToleranceInDegrees(double latitude) {
            return LATITUDE_TOLERANCE_IN_DEGREES / Math.cos(Math.PI * latitude / 180.0);
        }

        /**
         * Tri-state edge test. It returns true when the edge clearly lies north of p within p's
         * longitude span, which counts as a crossing. It returns false when the edge is clearly
         * south of p or out of range. It returns null when p lies within the tolerance band of the
         * edge.
         */
        private Boolean isUnder(GeoPoint p, GeoPoint pt1, GeoPoint pt2) {
            // Orders the endpoints west to east so the range checks and the interpolation below
            // can assume pt1 is the western one.
            if (pt1.longitude > pt2.longitude) {
                GeoPoint pt = pt1;
                pt1 = pt2;
                pt2 = pt;
            }

            double minLongitudeDifference = getLongitudeToleranceInDegrees(p.latitude);

            // Rejects an edge whose longitude range, widened by the margin, does not reach p.
            // Points inside the margin can still be near the boundary.
            if (p.longitude < pt1.longitude - minLongitudeDifference ||
                p.longitude > pt2.longitude + minLongitudeDifference) {
                return false;
            }

            // Uses a half-open span [pt1, pt2) so a vertex shared by two adjacent edges is counted
            // once. For example, a point at longitude 10 falls in the edge that starts at 10, not
            // the one that ends there.
            boolean outsideLongitudeSpan = p.longitude < pt1.longitude || p.longitude >= pt2.longitude;

            // A north-south edge cannot be interpolated because the division would be by zero. It
            // is never counted as a crossing; it only reports near-boundary (null) when p lies in
            // its latitude range plus tolerance.
            if (pt1.longitude == pt2.longitude) {
                if (pt1.latitude > pt2.latitude) {
                    GeoPoint pt = pt1;
                    pt1 = pt2;
                    pt2 = pt;
                }
                if (p.latitude < pt1.latitude - LATITUDE_TOLERANCE_IN_DEGREES) {
                    return false;
                }
                if (p.latitude > pt2.latitude + LATITUDE_TOLERANCE_IN_DEGREES) {
                    return false;
                }
                return null;
            }

            // Finds the edge's latitude at p's longitude. For example, with pt1 at (lat 0, lon 0),
            // pt2 at (lat 10, lon 20) and p at longitude 5, the result is 0 + (5/20)*10 = 2.5.
            double latitudeLine = pt1.latitude +
                ((p.longitude - pt1.longitude) / (pt2.longitude - pt1.longitude)) *
                (pt2.latitude - pt1.latitude);

            if (p.latitude > latitudeLine + LATITUDE_TOLERANCE_IN_DEGREES) {
                return false;
            }
            if (p.latitude < latitudeLine - LATITUDE_TOLERANCE_IN_DEGREES) {
                // The edge is clearly north of p, but it counts only when p is inside the
                // half-open span. Inside the widened margin alone the result is false.
                return !outsideLongitudeSpan;
            }
            // p is within the tolerance band of the edge, which the caller treats as on the
            // boundary.
            return null;
        }

        /**
         * Applies the even-odd rule over every polygon's edges together, so a second ring inside a
         * first one acts as a hole. Any near-boundary edge returns true at once. Each polygon
         * needs at least one point, because its last point seeds the closing edge back to the
         * first. With no polygons the result is false.
         */
        public boolean isInside(GeoPoint p) {
            int cutCount = 0;

            for (List<GeoPoint> polygon : polygons) {
                GeoPoint prevPt = polygon.get(polygon.size() - 1);

                for (GeoPoint pt : polygon) {
                    Boolean isUnderResult = isUnder(p, prevPt, pt);
                    if (isUnderResult == null) return true;
                    if (isUnderResult) ++cutCount;
                    prevPt = pt;
                }
            }

            // An odd count means inside. For example, 3 crossings give true and 2 give false.
            return (cutCount % 2) == 1;
        }
    }

    public int     id;
    public String  name;
    public float   minLongitude;
    public float   maxLongitude;
    public float   minLatitude;
    public float   maxLatitude;
    public boolean longitudeAdd360;
    public int     source;
    /**
     * Compressed JSON outline, expanded by decodeShape. It is null when the row has no shape.
     */
    public byte[]  shape;
    public String  iso2char;

    public static Region fromCursor(Cursor cur) {
        Region o = new Region();

        o.id              = cur.getInt(cur.getColumnIndexOrThrow(COL_ID));
        o.name            = cur.getString(cur.getColumnIndexOrThrow(COL_NAME));
        o.minLongitude    = cur.getFloat(cur.getColumnIndexOrThrow(COL_MIN_LONGITUDE));
        o.maxLongitude    = cur.getFloat(cur.getColumnIndexOrThrow(COL_MAX_LONGITUDE));
        o.minLatitude     = cur.getFloat(cur.getColumnIndexOrThrow(COL_MIN_LATITUDE));
        o.maxLatitude     = cur.getFloat(cur.getColumnIndexOrThrow(COL_MAX_LATITUDE));
        // The integer column is read as a flag, so any positive value becomes true.
        o.longitudeAdd360 = cur.getInt(cur.getColumnIndexOrThrow(COL_LONGITUDE_ADD_360)) > 0;
        o.source          = cur.getInt(cur.getColumnIndexOrThrow(COL_SOURCE));
        o.shape           = cur.getBlob(cur.getColumnIndexOrThrow(COL_SHAPE));
        o.iso2char        = cur.getString(cur.getColumnIndexOrThrow(COL_ISO_2CHAR));

        return o;
    }

    /**
     * Returns null only when shape is null or the charset is unsupported. An inflate or JSON error
     * is logged, and the polygons read so far are returned, which may be none. The shape is
     * decoded anew on each call and is not cached.
     */
    public GeoShape decodeShape() {
        if (shape == null) {
            return null;
        }

        InflaterInputStream zipStream = new InflaterInputStream(new ByteArrayInputStream(shape));

        final int ChunkSize = 1000;
        String json = "";

        while(true) {
            // A fresh zero-filled buffer each pass means the unread tail of a short read is all
            // NUL bytes. replace removes them, and the final read (returning -1) adds nothing.
            // ISO-8859-1 maps each byte to one char, so no character is split across 1000-byte
            // chunks.
            byte[] buffer = new byte[ChunkSize];
            int bytesRead;

            try {
                bytesRead = zipStream.read(buffer, 0, ChunkSize);
            } catch (IOException ex) {
                Log.e(TAG, "Error when uncompressing GeoShape.");
                // On a read error the loop stops and the text gathered so far is still parsed.
                break;
            }

            try {
                json += new String(buffer, "ISO-8859-1").replace("\0", "");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding.");
                return null;
            }

            if (bytesRead < 0) {
                break;
            }
        }
        try {
            // A close error is ignored because all the data has already been read into json.
            zipStream.close();
        } catch (IOException ignored) {}

        GeoShape result = new GeoShape();

        try {
            JsonReader reader = new JsonReader(new StringReader(json));

            // The expected form is an array of polygons, each an array of [longitude, latitude]
            // pairs.
            reader.beginArray();

            while(reader.hasNext()) {
                List<GeoPoint> polygon = new ArrayList<>(0);

                reader.beginArray();

                while(reader.hasNext()) {
                    reader.beginArray();
                    double longitude = reader.nextDouble();
                    double latitude = reader.nextDouble();
                    GeoPoint point = new GeoPoint(latitude, longitude);
                    polygon.add(point);
                    reader.endArray();
                }

                reader.endArray();

                result.polygons.add(polygon);
            }

            reader.endArray();
        } catch (IOException e) {
            Log.e(TAG, "Error when parsing GeoShape JSON.");
        }

        return result;
    }

    public Region() { }

    // Parcelable-related

    public Region(Parcel in) {
        id              = in.readInt();
        name            = in.readString();
        minLongitude    = in.readFloat();
        maxLongitude    = in.readFloat();
        minLatitude     = in.readFloat();
        maxLatitude     = in.readFloat();
        // The boolean travels as 1 or 0 to match writeToParcel.
        longitudeAdd360 = in.readInt() > 0;
        source          = in.readInt();
        shape           = in.createByteArray();
        iso2char        = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeFloat(minLongitude);
        dest.writeFloat(maxLongitude);
        dest.writeFloat(minLatitude);
        dest.writeFloat(maxLatitude);
        dest.writeInt(longitudeAdd360 ? 1 : 0);
        dest.writeInt(source);
        dest.writeByteArray(shape);
        dest.writeString(iso2char);
    }

    public static final Parcelable.Creator<Region> CREATOR
            = new Parcelable.Creator<Region>() {
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    /**
     * Starts from the first row and leaves the cursor open. An empty cursor gives an empty list.
     */
    public static List<Region> listFromCursor(Cursor cur) {
        List<Region> list = new ArrayList<>(cur.getCount());

        if(cur.moveToFirst()) {
            int next = 0;

            do {
                list.add(next++, Region.fromCursor(cur));
            } while(cur.moveToNext());
        }

        return list;
    }
}
