/*
 * Builds a taxi-list request URL, adding the caller's coordinates when a point is given, and
 * starts the request from the constructor through getQuery inherited from OkAsyncQuery. The
 * overridden onParse reads the "taxi_list" array from the response text into TaxiService objects
 * and hands them to the listener, or reports a ServerFails value instead. onError sets a flag that
 * turns any later onParse into an HTTP_TIMEOUT report, and it then asks the listener to read from
 * cache. The listener may be null, and every callback checks it first.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class TaxiServices extends OkAsyncQuery {
    private final OnTaxiServiceTaskListener mListener;
    /**
     * Set only by onError and never cleared, so after one failure every later onParse reports
     * HTTP_TIMEOUT even if text arrives.
     */
    private boolean mTimeOut = false;

    public interface OnTaxiServiceTaskListener {
        void onSuccess(List<TaxiService> taxiServices);
        void onError(final ServerFails fail);
        void onCacheRead();
    }

    public TaxiServices(LatLng point, OnTaxiServiceTaskListener listener) {
        /**
         * Init listener
         */
        this.mListener = listener;

        /**
         * Init request
         */
        Uri.Builder builder = Uri.parse("https://api.example")
                .buildUpon().encodedPath(String.format("/taxi_list/%s", "taxi_list_example.php"))
                .appendQueryParameter("get_taxi_list", "1")
                .appendQueryParameter("json_view", "1");
        // With a null point the lat and lng parameters are left out entirely, so the request
        // carries no location.
        if(point != null)
            builder.appendQueryParameter("lat", String.valueOf(point.latitude))
                    .appendQueryParameter("lng", String.valueOf(point.longitude));
        String query = builder.build().toString();
        Log.e("TaxiServices", query);
        // The request is issued at the end of construction, which is why mListener is assigned
        // before anything else.
        getQuery(query);
    }

    @Override
    protected void onParse(ResponseBody resBody, String text, String url, int status_code) {
        // The response text is parsed as JSON. Once onError has set mTimeOut, or when no text
        // arrives, any later parse reports HTTP_TIMEOUT.
        if (!mTimeOut && text != null) {
            List<TaxiService> list = new ArrayList<>();
            try {
                // A missing or non-array "taxi_list" key makes getJSONArray throw JSONException,
                // which the catch below turns into SERVER_ERROR. A row that is not an object fails
                // the same way, so one bad row drops the whole list.
                JSONArray array = new JSONObject(text)
                        .getJSONArray("taxi_list");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject row = array.getJSONObject(i);
                        list.add(new TaxiService(row));
                    }
                    // An empty list is still a success.
                    if (mListener != null) {
                        mListener.onSuccess(list);
                    }
                } else {
                    if(mListener != null) {
                        mListener.onError(ServerFails.SERVER_ERROR);
                    }
                }
            } catch (JSONException ex) {
                if(mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
            }
        } else {
            if(mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    @Override
    public void onError(IOException ex, int code) {
        mTimeOut = true;
        if (mListener != null) {
            // The range includes both ends, so 200 and 300 both map to SERVER_ERROR; a code such
            // as 404 or 500 maps to HTTP_OTHER.
            if(code >= 200 && code <= 300) mListener.onError(ServerFails.SERVER_ERROR);
            else mListener.onError(ServerFails.HTTP_OTHER);
            // The cache callback always follows the error report, and only when a listener exists.
            mListener.onCacheRead();
        }
    }
}
