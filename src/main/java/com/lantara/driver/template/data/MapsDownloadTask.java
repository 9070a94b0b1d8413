package com.lantara.driver.template.data;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.driver.template.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a directions URL and reads its first route: the points of its overview polyline and,
 * from its first leg, the addresses, the distance as text and the duration in whole seconds.
 * The URL's host is replaced by the directions host setting. The listener is called on the main
 * thread, with nulls when the download or the answer fails.
 */
public class MapsDownloadTask extends AsyncTask<String, Void, Object[]> {

    private static final String MAPS_HOST = "https://maps.googleapis.com";

    private final IGetRideDirectionsListener mListener;

    public MapsDownloadTask(IGetRideDirectionsListener listener) {
        mListener = listener;
    }

    @Override
    protected Object[] doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0].replace(MAPS_HOST, RequestHelper.getInstance(null).getContext().getString(R.string.directions_host))).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            JSONObject route = new JSONObject(body.toString("UTF-8")).getJSONArray("routes").getJSONObject(0);
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            return new Object[]{decodePolyline(route.getJSONObject("overview_polyline").getString("points")),
                    leg.getString("start_address"), leg.getString("end_address"),
                    leg.getJSONObject("distance").getString("text"),
                    String.valueOf(leg.getJSONObject("duration").getInt("value"))};
        } catch (Exception e) {
            return new Object[5];
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object[] result) {
        mListener.GetRideDirectionsComplete((ArrayList<LatLng>) result[0], (String) result[1],
                (String) result[2], (String) result[3], (String) result[4]);
    }

    /**
     * Decodes an encoded polyline: each coordinate is a delta in 1e-5 degrees, zig-zag signed,
     * written in 5-bit chunks offset by 63.
     */
    private static ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] deltas = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                deltas[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += deltas[0];
            lng += deltas[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
