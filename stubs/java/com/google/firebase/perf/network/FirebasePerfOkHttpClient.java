// Stand-in for Firebase Performance Monitoring's FirebasePerfOkHttpClient (not served): executes the
// call without recording any metrics.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
