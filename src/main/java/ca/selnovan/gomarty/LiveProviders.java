package ca.selnovan.gomarty;

import android.content.Context;

import org.json.JSONObject;

/** The routing provider: the app's server answers "route" with OSRM-shaped routes. */
final class LiveProviders {
    private final ApiClient api;

    LiveProviders(Context context) {
        api = new ApiClient(context);
    }

    JSONObject route(JSONObject body) throws Exception {
        return api.call("route", body);
    }
}
