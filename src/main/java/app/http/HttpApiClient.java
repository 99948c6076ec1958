/*
 * Wraps an OkHttp client and a base URL to send JSON and protobuf requests. get and post go
 * through doRequest, which joins baseUrl, path and query parameters, picks a User-Agent from a
 * remote flag, the locally stored UA and any caller header, and turns failures into ApiException.
 * getParsed and postParsed hand the text to ResponseParser, and the Async methods wrap those calls
 * in RxJava Observables. Protobuf bid requests go through executeProtobuf, which checks the
 * decoded BidResponse's code, message and ad count in that order. Instances are made by Builder
 * and their fields are fixed at build time.
 */
package app.http;

import android.text.TextUtils;

import app.config.RemoteConfig;

import app.errors.ApiException;

import app.exceptions.SdkException;

import app.parse.ParseType;
import app.parse.ResponseParser;
import app.parse.UrlBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import app.support.UserAgentManager;

import ad.reward.ErrorCode;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;
import com.tapsdk.tapad.model.entities.ImpressionInfo;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Simple HTTP API client for JSON and protobuf requests.
 */
public class HttpApiClient {
    /**
     * Every call here uses execute(), which blocks; the Observable methods run on whatever thread
     * subscribes.
     */
    private final OkHttpClient httpClient;
    /**
     * Joined to each path by plain string concatenation, so a base ending in "/api" plus path
     * "/v1" gives ".../api/v1"; no slash is added or removed.
     */
    private final String baseUrl;
    /**
     * Suffix appended after the local or caller UA in doRequest; executeProtobuf does not use it.
     */
    private final String userAgent;

    /**
     * Setters return the same builder for chaining; build() checks only that baseUrl is set.
     */
    public static class Builder {
        private String baseUrl;
        private OkHttpClient httpClient;
        private String userAgent;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setHttpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public HttpApiClient build() {
            if (baseUrl == null)
                throw new IllegalStateException("baseUrl required");
            return new HttpApiClient(this);
        }
    }

    private HttpApiClient(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.userAgent = builder.userAgent;
        this.httpClient = builder.httpClient;
    }

    /**
     * Returns the body as text, or "" when there is no body or the Content-Type is
     * application/octet-stream; throws ApiException with the error body for non-2xx statuses, and
     * with code 9999 for any other failure.
     */
    private String doRequest(String path, Map<String, String> queryParams, Map<String, String> headers, String method, String jsonBody) {
        String url = UrlBuilder.buildUrl(baseUrl + path, queryParams);
        Request.Builder requestBuilder = new Request.Builder().url(url);

        // header
        String extraUserAgent = "";
        // A caller User-Agent is held back and only used by the selection below; every other
        // header is added as given.
        if (headers != null) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (entry.getKey().equals("User-Agent")) {
                    extraUserAgent = entry.getValue();
                } else {
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        // User-Agent
        int enable = RemoteConfig.getInstance().getValue("browser_ua_enable", Integer.class, -1);
        String localUA = UserAgentManager.getInstance().getUserAgent();
        String header;
        // browser_ua_enable defaults to -1, so only an explicit 1 takes this branch. Example with
        // local UA "A" and SDK agent "S": with the flag at 1 a whitelisted URL sends "A S" and any
        // other URL sends "A"; otherwise "A S" is sent for every URL. The caller's UA is used only
        // when the local UA is empty.
        if (enable == 1) {
            if (localUA != null && localUA.length() > 0) {
                // 白名单URL注入SDK UA
                if (UserAgentManager.getInstance().isWhiteListed(url)) {
                    header = localUA + " " + userAgent;
                } else {
                    header = localUA;
                }
            } else {
                if (extraUserAgent != null && extraUserAgent.length() > 0) {
                    if (UserAgentManager.getInstance().isWhiteListed(url)) {
                        header = extraUserAgent + " " + userAgent;
                    } else {
                        header = extraUserAgent;
                    }
                } else {
                    header = ""; // without UA
                }
            }
        } else {
            if (localUA != null && localUA.length() > 0) {
                header = localUA + " " + userAgent;
            } else {
                if (extraUserAgent != null && extraUserAgent.length() > 0) {
                    header = extraUserAgent + " " + userAgent;
                } else {
                    header = ""; // without UA
                }
            }
        }
        // An empty choice adds no User-Agent header from this method.
        if (header.length() > 0) {
            requestBuilder.removeHeader("User-Agent");
            requestBuilder.addHeader("User-Agent", header);
        }

        // body
        if (jsonBody == null) {
            // get is the only caller that passes a null body, and it uses GET. OkHttp rejects GET
            // with a body and POST without one.
            requestBuilder.method(method, null);
        } else {
            // A caller Content-Type overrides the JSON default; an empty value also falls back to
            // application/json.
            String mediaType = null;
            if (headers != null) {
                if (headers.containsKey("Content-Type")) {
                    mediaType = headers.get("Content-Type");
                }
            }
            if (mediaType == null || mediaType.length() == 0) {
                mediaType = "application/json";
            }
            requestBuilder.method(method, RequestBody.create(MediaType.parse(mediaType), jsonBody));
        }

        Response rsp = null;
        String result;
        try {
            rsp = httpClient.newCall(requestBuilder.build()).execute();
            if (!rsp.isSuccessful()) {
                throw new ApiException(rsp.code(), rsp.message(), rsp.body() != null ? rsp.body().string() : "");
            }
            // The comparison is on the whole header value, so "application/octet-stream;
            // charset=x" does not match and the body is read.
            String mime = rsp.headers().get("Content-Type");
            if ("application/octet-stream".equals(mime))
                return "";
            result = rsp.body() != null ? rsp.body().string() : "";
        } catch (Throwable e) {
            // Rethrows the status-check ApiException unchanged so its HTTP code is not replaced by
            // 9999.
            if (e instanceof ApiException) {
                throw (ApiException) e;
            }

            throw new ApiException(9999, e.getMessage(), "");
        } finally {
            // The finally block closes the response on every path, including the early return and
            // thrown errors, and ignores errors from close.
            if (rsp != null) {
                try {
                    rsp.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Sends raw protobuf bytes and returns only the HTTP status code; the body is discarded, no
     * User-Agent logic applies, and IOException goes to the caller.
     */
    public int postProtobuf(String path, Map<String, String> queryParams, Map<String, String> headers, byte[] body) throws IOException {
        String url = UrlBuilder.buildUrl(baseUrl + path, queryParams);
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (headers != null) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        requestBuilder.method("POST", body == null ? null : RequestBody.create(MediaType.parse("application/x-protobuf"), body));

        Response rsp = httpClient.newCall(requestBuilder.build()).execute();
        int code = rsp.code();
        rsp.close();
        return code;
    }

    /**
     * Emits one BidResponse value and then completes. A failure is reported only while the emitter is not
     * disposed, and anything thrown by onError is swallowed.
     */
    public Observable fetchProtobufAsync(final String path, final Map<String, String> queryParams, final Map<String, String> headers, final BidRequest bidRequest) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(final ObservableEmitter emitter) {
                try {
                    // executeProtobuf blocks the subscribing thread until the reply is decoded and
                    // checked.
                    BidResponse rsp = executeProtobuf(path, queryParams, headers, bidRequest);
                    emitter.onNext(rsp);
                    emitter.onComplete();
                } catch (final Exception | Error e) {
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } catch (Throwable ignored) {

                    }
                }
            }
        });

    }

    /**
     * get json responses
     */
    public Object getParsed(ParseType type, String path, Map<String, String> queryParams, Map<String, String> headers) {
        // Exceptions from get propagate before parsing; for empty or octet-stream replies
        // ResponseParser receives "".
        String json = get(path, queryParams, headers);

        return ResponseParser.parse(json, type);
    }

    public Object postParsed(ParseType type, String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject jBody) {
        // Same as getParsed but sends jBody, so its failures come from post.
        String json = post(path, queryParams, headers, jBody);

        return ResponseParser.parse(json, type);
    }

    public String get(String path, Map<String, String> queryParams, Map<String, String> headers) {
        return doRequest(path, queryParams, headers, "GET", null);
    }

    public String post(String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject jBody) {
        // The body is JSONObject.toString(), sent as application/json unless headers set another
        // Content-Type.
        return doRequest(path, queryParams, headers, "POST", jBody.toString());
    }

    /**
     * Returns -1 when there is no impression or the first one's space id is negative; otherwise returns that space id. The
     * result is attached to every error thrown by executeProtobuf.
     */
    private long extractSpaceId(BidRequest body) {
        if (body.getImpressionsCount() <= 0)
            return -1;
        ImpressionInfo first = body.getImpressions(0);
        return first.getSpaceId() >= 0 ? first.getSpaceId() : -1;
    }

    /**
     * Posts a protobuf request to the given endpoint and parses the reply.
     * Errors are thrown as {@link ApiException}, a reply without ads as {@link SdkException}.
     */
    public BidResponse executeProtobuf(String path, Map<String, String> queryParams, Map<String, String> headers, BidRequest body) {

        // spaceId is computed once before sending, so every error below carries the same value.
        byte[] byteArray = body.toByteArray();

        long spaceId = extractSpaceId(body);
        String url = UrlBuilder.buildUrl(baseUrl + path, queryParams);
        // The UA is built by UserAgentManager for baseUrl, not taken from the userAgent field, and
        // is added only when non-empty.
        String ua = UserAgentManager.getInstance().buildUserAgent(baseUrl);

        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (headers != null) {
            // Caller headers go first; a caller User-Agent stays alongside the one added below,
            // since addHeader appends instead of replacing.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (!TextUtils.isEmpty(ua)) {
            requestBuilder.addHeader("User-Agent", ua);
        }

        if (byteArray == null) {
            requestBuilder.method("POST", null);
        } else {
            requestBuilder.method("POST", RequestBody.create(MediaType.parse("application/x-protobuf"), byteArray));
        }

        // Parse the protobuf response.
        BidResponse pbRsp = null;
        try {
            Request request = requestBuilder.build();
            // The HTTP status is not checked; any reply with a body is decoded as a BidResponse.
            Response response = httpClient.newCall(request).execute();
            if (response.body() != null) {
                pbRsp = BidResponse.parseFrom(response.body().bytes());
            }
        } catch (IOException e) {
            throw new ApiException(ErrorCode.COMMON_NET_ERROR.getCode(), e.getMessage(), ErrorCode.COMMON_NET_ERROR
                    .getDescription(), new TrackBackData("", "", spaceId));
        }
        // With no body pbRsp stays null and is returned without any of the checks below.
        if (pbRsp != null) {
            // A non-zero code is thrown as its own code. If the message is empty, a fixed message is used
            // instead.
            if (pbRsp.getCode() != 0) {

                String errorMsg;
                if (TextUtils.isEmpty(pbRsp.getMessage())) {
                    errorMsg = "未获取到广告素材:未知错误";
                } else {
                    errorMsg = pbRsp.getMessage();
                }
                throw new ApiException(pbRsp.getCode(), errorMsg, errorMsg, new TrackBackData(pbRsp.getRequestId(), pbRsp
                        .getBidId(), spaceId));
            }
            // 服务端返回了正常数据但是携带了其他异常信息
            if (!TextUtils.isEmpty(pbRsp.getMessage())) {
                // Checks run in the order code, message, ad count, so a reply with code 0, a
                // message and three ads still fails here.
                throw new ApiException(ErrorCode.COMMON_PARAM_INTERERROR.getCode(), pbRsp.getMessage(), pbRsp
                        .getMessage(), new TrackBackData(pbRsp.getRequestId(), pbRsp.getBidId(), spaceId));
            }
            // Only code 0 with an empty message and at least one ad is returned; zero ads raises
            // SdkException instead of ApiException.
            if (pbRsp.getAdsCount() < 1) {
                throw new SdkException(ErrorCode.COMMON_UNKOWN_ERROR.getCode(), ErrorCode.COMMON_UNKOWN_ERROR
                        .getDescription(), pbRsp.getBidId(), pbRsp.getRequestId());
            }
        }
        return pbRsp;
    }

    // Observable
    // ----------------------------------------------------

    public Observable getAsync(ParseType type, String path) {
        // Overloads pass null for query parameters and headers, which doRequest treats as none.
        return getAsync(type, path, null);
    }

    public Observable getAsync(ParseType type, String path, Map<String, String> queryParams) {
        return getAsync(type, path, queryParams, null);
    }

    /**
     * Each subscription performs a new blocking GET and emits the parsed result once.
     */
    public Observable getAsync(final ParseType type, final String path, final Map<String, String> queryParams, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    Object response = HttpApiClient.this.getParsed(type, path, queryParams, headers);
                    emitter.onNext(response);
                } catch (final Exception | Error e) {
                    emitter.onError(e);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Unlike getAsync, onError and onComplete are sent only while the emitter is not disposed.
     */
    public Observable postAsync(final ParseType type, final String path, final Map<String, String> queryParams,
                                final Map<String, String> headers, final JSONObject jRequest) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(final ObservableEmitter emitter) {
                try {
                    Object response = HttpApiClient.this.postParsed(type, path, queryParams, headers, jRequest);
                    emitter.onNext(response);
                } catch (final Exception | Error e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                } finally {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }
            }
        });
    }

    /**
     * Sends with no query parameters and no extra headers, so Content-Type is application/json.
     */
    public Observable postAsync(ParseType type, String path, JSONObject jRequest) {
        return postAsync(type, path, null, null, jRequest);
    }

}
