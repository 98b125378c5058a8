/*
 * Sends purchase checks to a server through Retrofit and turns each reply into calls on a
 * NetworkCallback. One shared instance, built on first use, holds a Retrofit service whose base
 * URL comes from a string resource and whose XML replies are parsed by Simple XML.
 * checkIabPurchase queues the POST. DefaultCallback then stores any Set-Cookie values in the
 * default shared preferences and hands the parsed body to the caller on the main thread.
 */
package com.meldalia.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldalia.android.R;
import com.meldalia.android.network.responses.CheckIabPurchaseResponse;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class MeldaliaNetworkFramework {

    private static final String TAG = MeldaliaNetworkFramework.class.getSimpleName();

    private MeldaliaNetworkService mService;
    private static MeldaliaNetworkFramework INSTANCE;

    /**
     * Synchronized so that concurrent first calls build only one instance; the context of the
     * first call fixes the base URL, and later contexts are not used here.
     */
    public synchronized static MeldaliaNetworkFramework getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MeldaliaNetworkFramework(context);
        }
        return INSTANCE;
    }

    private MeldaliaNetworkFramework(Context context) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getResources().getString(R.string.baseurl))
                .client(client)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                // the callbacks touch views: on the main thread, also where Retrofit sees no Dalvik
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        mService = retrofit.create(MeldaliaNetworkService.class);
    }

    public void checkIabPurchase(
            Context context,
            String product_id,
            String receiptData,
            String receiptDataPlaintext,
            NetworkCallback<CheckIabPurchaseResponse> callback){
        // enqueue returns at once; the request runs on OkHttp's threads, and its outcome reaches
        // callback through DefaultCallback on the main looper.
        mService.checkIabPurchase(
                product_id,
                receiptData,
                receiptDataPlaintext
        ).enqueue(new DefaultCallback<CheckIabPurchaseResponse>(context, callback));
    }

    private static class DefaultCallback<T> implements Callback<T> {
        private Context mContext;
        private NetworkCallback<T> mCallback;

        public DefaultCallback(Context context,
                NetworkCallback<T> callback) {
            mContext = context;
            //noinspection UnnecessaryThis
            this.mCallback = callback;
        }

        private DefaultCallback() {
        }

        public void setCallback(NetworkCallback<T> callback) {
            mCallback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // isSuccessful holds only for HTTP codes 200 to 299; any other code goes to onError
            // without reading the body or cookies. On success the body may still be null, and
            // onSuccess then receives null.
            if(response.isSuccessful()) {
                T respObj = response.body();
                processHeaders(response.raw());
                processResponse(respObj);
                mCallback.onSuccess(respObj);
            } else {
                mCallback.onError();
            }
            mCallback.onFinally();
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Reached on transport or conversion failures, such as no network or XML that cannot
            // be parsed; the caller gets the same onError then onFinally pair as for a bad status
            // code.
            Log.e(TAG, "Error requesting " + call.request().url().toString(), t);
            mCallback.onError();
            mCallback.onFinally();
        }

        /**
         * Each Set-Cookie header is expected as "name=value; x; domain=...": the value is read
         * from the first part and the domain from the third, or the request's host where there is
         * no third. With several headers the last one wins, since all write the same keys.
         */
        public void processHeaders(okhttp3.Response response) {
            List<String> cookies = response.headers("Set-Cookie");
            for(String reqCookie : cookies)
            {
                Log.d(TAG, "Cookie to save");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("cookie_ctasroac_name", "Set-Cookie");
                String[] cookieParams = reqCookie.split(";");
                // For "sid=abc; Path=/; Domain=x.org", split(";") gives three parts, value becomes
                // "abc" and " Domain=x.org" yields domain "x.org"; for "sid=abc; Path=/" the
                // request's host is stored instead.
                String value = cookieParams[0].split("=")[1];
                String domain = cookieParams.length > 2 ? cookieParams[2].split("=")[1] : response.request().url().host();
                edit.putString("cookie_ctasroac_value", value);
                edit.putString("cookie_ctasroac_domain", domain);
                edit.commit();
            }
        }

        /**
         * Hook run after the cookies are stored and before onSuccess, so an override handles the
         * body before the caller does.
         */
        public void processResponse(T body) {
            // do nothing by default
        }
    }

}
