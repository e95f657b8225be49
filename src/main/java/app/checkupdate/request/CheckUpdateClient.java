/*
 * Builds a check-update request for a list of config items, sends it over HTTP and decodes the
 * reply. checkUpdate turns the stored UpdateConditions into a SystemCondition for the given type
 * and passes the request to sendRequest. sendRequest encodes the protobuf, gzips it and puts it in
 * the URL, then gunzips and decodes a successful body. Failures are logged at warn and turned into
 * a response built from the HTTP code, or -1 when no response arrived, so callers never see
 * network exceptions.
 */
package app.checkupdate.request;

import device.props.UpdateConditions;
import base.common.cloud.config.util.Base64Util;
import base.common.cloud.net.HttpClient;
import base.common.cloud.net.HttpRequest;
import base.common.cloud.net.HttpResponse;
import com.heytap.common.Logger;

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse;
import com.heytap.nearx.cloudconfig.bean.SystemCondition;
import com.squareup.wire.ProtoAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeoutException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;

public final class CheckUpdateClient {

    private final HttpClient httpClient;
    private final Logger logger;
    private final String updateUrl;
    private final String productId;
    /**
     * Acts as a source of per-call conditions: checkUpdate asks it for a fresh set through
     * create(type) instead of reading its fields directly.
     */
    private final UpdateConditions matchConditions;

    public CheckUpdateClient(HttpClient client, Logger logger, String updateUrl, String productId, UpdateConditions matchConditions) {
        this.httpClient = client;
        this.logger = logger;
        this.updateUrl = updateUrl;
        this.productId = productId;
        this.matchConditions = matchConditions;
    }

    /**
     * Returns the decoded server response on success. On any failure it returns a placeholder
     * response built only from a status code, so callers must check that code rather than catch
     * exceptions.
     */
    private final CheckUpdateConfigResponse sendRequest(CheckUpdateConfigRequest checkUpdateConfigRequest) {
        HttpResponse httpResponse = null;
        // the request travels as a gzipped, URL-safe Base64 "body" query parameter
        byte[] encodedBody;
        try {
            encodedBody = Base64Util.getUrlEncoder().encode(gzip(CheckUpdateConfigRequest.ADAPTER.encode(checkUpdateConfigRequest)));
        } catch (IOException e) {
            // The method throws by itself; the leading throw only satisfies the compiler's flow
            // analysis so that encodedBody counts as assigned.
            throw CheckUpdateClient.<RuntimeException>sneakyThrow(e);
        }
        String url = this.updateUrl + (this.updateUrl.contains("?") ? "&" : "?") + "body=" + new String(encodedBody, 0, 0, encodedBody.length);
        HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder();
        httpRequestBuilder.url(url);

        String requestProductId = checkUpdateConfigRequest.getProduct_id();
        // A request without a product id still sends the header, with an empty value.
        if (requestProductId == null) {
            requestProductId = "";
        }
        httpRequestBuilder.addHeader("cloud_conf_product_id", requestProductId);
        httpRequestBuilder.timeout(10000, 10000, -1);
        HttpRequest httpRequest = httpRequestBuilder.build();
        try {
            httpResponse = this.httpClient.execute(httpRequest);
            // A non-success code or a missing body lands here and then falls through to the final
            // return, which carries httpResponse's code.
            if (!httpResponse.isSuccess() || httpResponse.getBody() == null) {
                StringBuilder errorResponseLog = new StringBuilder();
                errorResponseLog.append("url: ");
                errorResponseLog.append(httpRequest.getUrl());
                errorResponseLog.append(" , request: ");
                errorResponseLog.append(checkUpdateConfigRequest);
                errorResponseLog.append(" \n error response: code[");
                errorResponseLog.append(httpResponse.getCode());
                errorResponseLog.append("], header[");
                errorResponseLog.append(httpResponse.getHeaders());
                errorResponseLog.append("],\n body:[");
                byte[] errorBody = httpResponse.getBody();
                String bodyText = null;
                if (errorBody != null) {
                    bodyText = new String(errorBody, StandardCharsets.UTF_8);
                }
                errorResponseLog.append(bodyText);
                errorResponseLog.append("] ");
                logWarning(this, errorResponseLog.toString());
            } else {
                ProtoAdapter<CheckUpdateConfigResponse> protoAdapter = CheckUpdateConfigResponse.ADAPTER;
                byte[] body = httpResponse.getBody();
                // The body is expected to be gzipped. If it is not, GzipSource raises an
                // IOException that the catch below logs, and the returned placeholder still uses
                // the real HTTP code because httpResponse is already set.
                BufferedSource source = Okio.buffer(new GzipSource(Okio.source(new ByteArrayInputStream(body))));
                byte[] decompressed;
                try {
                    decompressed = source.readByteArray();
                } finally {
                    source.close();
                }
                // Decoding can also throw an IOException on malformed protobuf, which takes the
                // same logged-failure path.
                CheckUpdateConfigResponse response = protoAdapter.decode(decompressed);
                StringBuilder responseLog = new StringBuilder();
                responseLog.append("url: ");
                responseLog.append(httpRequest.getUrl());
                responseLog.append(" \n request: ");
                responseLog.append(checkUpdateConfigRequest);
                responseLog.append(" \n response ");
                responseLog.append(response);
                // Successful exchanges log at info; the failure paths go through logWarning,
                // which logs at warn.
                Logger.info(this.logger, "CheckUpdateRequest", responseLog.toString());
                return response;
            }
        } catch (IOException ioException) {
            StringBuilder ioErrorLog = new StringBuilder();
            ioErrorLog.append("url: ");
            ioErrorLog.append(httpRequest.getUrl());
            ioErrorLog.append(" , request: ");
            ioErrorLog.append(checkUpdateConfigRequest);
            ioErrorLog.append(" \n error :");
            ioErrorLog.append(ioException);
            ioErrorLog.append(' ');
            logWarning(this, ioErrorLog.toString());
        } catch (TimeoutException timeoutException) {
            StringBuilder timeoutLog = new StringBuilder();
            timeoutLog.append("url: ");
            timeoutLog.append(httpRequest.getUrl());
            timeoutLog.append(" , request: ");
            timeoutLog.append(checkUpdateConfigRequest);
            timeoutLog.append(" \n error :");
            timeoutLog.append(timeoutException);
            timeoutLog.append("  ");
            logWarning(this, timeoutLog.toString());
        }
        // httpResponse stays null only when execute itself threw. For example, a timeout gives -1,
        // while a 500 reply gives 500.
        return new CheckUpdateConfigResponse(httpResponse != null ? httpResponse.getCode() : -1);
    }

    /**
     * Static wrapper that tags every warning with the same "CheckUpdateRequest" tag that the
     * success path uses at info.
     */
    private static void logWarning(CheckUpdateClient client, final Object message) {
        client.logMessage(message, "CheckUpdateRequest");
    }

    private final void logMessage(Object message, String tag) {
        Logger.warn(this.logger, tag, String.valueOf(message));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        // The input length is only an initial capacity; the stream grows as needed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(data.length);
        try {
            BufferedSink buffer = Okio.buffer(new GzipSink(Okio.sink(byteArrayOutputStream)));
            try {
                buffer.write(data);
            } finally {
                // closing the sink writes the gzip trailer
                buffer.close();
            }
            // The bytes are read only after the sink is closed, so the copy includes the full gzip
            // stream.
            return byteArrayOutputStream.toByteArray();
        } finally {
            byteArrayOutputStream.close();
        }
    }

    /**
     * The type selects which conditions the matcher produces. The items and the stored productId
     * are sent unchanged.
     */
    public final CheckUpdateConfigResponse checkUpdate(List<CheckUpdateConfigItem> items, int type) {
        UpdateConditions conditions = this.matchConditions.create(type);
        // The SystemCondition arguments are positional, so reordering these getters would put
        // values into the wrong request fields.
        CheckUpdateConfigRequest checkUpdateConfigRequest = new CheckUpdateConfigRequest(items, this.productId, new SystemCondition(conditions.getBrand(), conditions.getSdkVersion(), conditions.getModel(), conditions.getRomVersion(), conditions.getOsVersion(), conditions.getAndroidVersion(), conditions.getOsVersionCode(), conditions.getChannel(), conditions.getRegion(), conditions.getAppVersionCode(), conditions.getPlatformType()), conditions.getCustomParams());
        return sendRequest(checkUpdateConfigRequest);
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed there.
        // Erasure makes the cast a no-op, and the original checked exception propagates.
        throw (T) thrown;
    }
}
