package org.ta.easy.utils.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Базовый асинхронный GET-запрос к API на общем OkHttpClient. Ответы приходят в потоке OkHttp.
 */
public abstract class OkAsyncQuery {
    /**
     * Код для onError, когда ответа нет совсем
     */
    public static final int NO_RESPONSE = -1;

    private static OkHttpClient sClient = new OkHttpClient();

    /**
     * Заменяет общий клиент, например чтобы направить запросы на другой сервер
     */
    public static void setClient(final OkHttpClient client) {
        sClient = client;
    }

    /**
     * @param resBody     тело ответа (уже прочитано)
     * @param text        текст ответа; null, если текста нет
     * @param url         URL запроса
     * @param status_code код HTTP
     */
    protected abstract void onParse(ResponseBody resBody, String text, String url, int status_code);

    /**
     * @param ex   причина
     * @param code код HTTP или NO_RESPONSE
     */
    public abstract void onError(IOException ex, int code);

    protected void getQuery(final String url) {
        sClient.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                onError(e, NO_RESPONSE);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                final int code = response.code();
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        onError(new IOException("HTTP " + code), code);
                        return;
                    }
                    final String text;
                    try {
                        text = body != null ? body.string() : null;
                    } catch (final IOException e) {
                        onError(e, code);
                        return;
                    }
                    onParse(body, text, url, code);
                }
            }
        });
    }
}
