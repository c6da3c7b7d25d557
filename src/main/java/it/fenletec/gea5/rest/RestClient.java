/*
 * Builds Retrofit services for the server URL in AppContext.UserSettings, using GSON for bodies so
 * only @Expose fields travel. getService and getServiceLog share one OkHttpClient; the logging
 * variant derives a client with an interceptor through newBuilder, which keeps the shared
 * connection pool. Each call builds a new Retrofit, so the base URL is read when the service is
 * created; Retrofit throws IllegalArgumentException if it does not end in a slash.
 */
package it.fenletec.gea5.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.services.LogService;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Crea i servizi Retrofit verso il server impostato nelle impostazioni utente. Le callback
 * arrivano sul main thread.
 */
public class RestClient {

    /**
     * Viaggiano solo i campi marcati con @Expose.
     */
    public static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static <T> T getService(Context context, Class<T> service) {
        return build(CLIENT).create(service);
    }

    /**
     * Come getService, ma ogni richiesta e risposta viene scritta nel log dell'app.
     */
    public static <T> T getServiceLog(Context context, Class<T> service) {
        // The application context is captured so the interceptor, living as long as the client,
        // holds no Activity.
        final Context appContext = context.getApplicationContext();
        OkHttpClient client = CLIENT.newBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            String body = "";
            // The body is copied into a Buffer only for logging; a GET has no body and logs an
            // empty string.
            if (request.body() != null) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                body = buffer.readUtf8();
            }
            LogService.geaLog(appContext, "REST", "--> " + request.method() + " " + request.url() + " " + body);
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                LogService.geaLog(appContext, "REST", "<-- " + request.url() + " FAILED " + e.getMessage());
                throw e;
            }
            LogService.geaLog(appContext, "REST", "<-- " + response.code() + " " + request.url() + " "
                    + response.peekBody(Long.MAX_VALUE).string());
            return response;
        }).build();
        return build(client).create(service);
    }

    private static Retrofit build(OkHttpClient client) {
        // Callbacks are posted to a main-looper Handler, so onResponse and onFailure may touch the
        // UI.
        return new Retrofit.Builder()
                .baseUrl(AppContext.UserSettings.serverUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
