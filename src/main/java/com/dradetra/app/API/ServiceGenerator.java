package com.dradetra.app.API;

import com.dradetra.app.AppConfig;
import com.dradetra.app.AppContext;
import com.dradetra.app.R;

import java.io.IOException;
import java.math.BigDecimal;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit services. Every request carries the access token and the last known
 * position from AppConfig as headers, read when the request is sent.
 */
public class ServiceGenerator {

    private static OkHttpClient okHttpClient;

    /**
     * 接口地址，来自字符串资源 api_base_url（以 / 结尾）
     */
    public static String getBaseUrl() {
        return AppContext.getInstance().getString(R.string.api_base_url);
    }

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClient())
                .build();
        return retrofit.create(serviceClass);
    }

    private static synchronized OkHttpClient getClient() {
        // One client for all services, so they share its connection pool and threads.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            AppConfig config = AppConfig.sharedInstance();
                            String accessToken = config.getAccessToken();
                            Request request = chain.request().newBuilder()
                                    .header("AccessToken", accessToken == null ? "" : accessToken)
                                    .header("Latitude", formatCoordinate(config.getLatitude()))
                                    .header("Longitude", formatCoordinate(config.getLongitude()))
                                    .build();
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Plain decimal text, "0" when unknown (never "1.0E-4" style).
     */
    private static String formatCoordinate(double value) {
        if (value == 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
