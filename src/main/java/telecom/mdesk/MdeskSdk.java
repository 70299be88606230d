/*
 * Sends the app's login request to the service and turns the reply into a LoginResult. The login
 * methods first RSA-encrypt "<current millis>#appid" and the app secret with the supplied public
 * key, then pass the ciphertexts to loginWithEncrptedInfo. That method builds the command bundle,
 * adds the timestamp-encoded IMSI and device headers, posts it as JSON and parses the answer.
 * Overloads without a client create one from the factory and shut its connection manager down
 * afterwards; overloads taking a client leave its lifecycle to the caller.
 */
package telecom.mdesk;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import telecom.mdesk.net.RequestHeaders;
import telecom.mdesk.net.HttpClientFactory;
import telecom.mdesk.net.RsaEncryptor;
import telecom.mdesk.net.TimestampEncryptor;
import telecom.mdesk.net.BundleJsonConverter;
import telecom.mdesk.net.PostHeaderSink;

/**
 * 主要的sdk 类
 */
public class MdeskSdk {

    /**
     * Raised when RSA encryption of the appid or the app secret fails; the cause holds the
     * underlying exception.
     */
    public static class EncryptedFailedException extends Exception {
        public EncryptedFailedException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
     * Raised for transport errors, non-200 statuses and any unexpected exception during the
     * request.
     */
    public static class HttpClientRequestFailed extends Exception {
        public HttpClientRequestFailed(String message) {
            super(message);
        }

        public HttpClientRequestFailed(String message, Throwable throwable) {
            super(message, throwable);
        }

    }

    /**
     * Raised when the request cannot be turned into JSON or the response body cannot be parsed.
     */
    public static class ParameterFormatFailedException extends Exception {
        public ParameterFormatFailedException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
     * 返回码
     */
    public static interface ReturnCode {

        /**
         * 请求成功
         */
        int SUCCESS = 0;
        /**
         * 业务逻辑错误
         */
        int BUSINESS_ERROR = 2;

        int CONSTRAINT_VIOLATION_ERROR = 3;

        int INVALID_CMD_DATA = 4;

        /**
         * 非电信用户
         */
        int NOT_TELECOM_USER = 5;

        int INVALID_IMSI = 6;

        int UDB_TOKEN_INVALID = 7;

        int NO_EXIST_BACKUP = 71;

        int EXCEPTION = 11;

        int INVALID_LOGIN_INFO = 98;

        int INVALID_SERVER_CMD = 97;

        int INVALID_TOKEN = 99;
    }

    /**
     * Process-wide singleton, guarded by the synchronized getInstance.
     */
    private static MdeskSdk instance;

    /**
     * Creates the instance on the first call and keeps that first Context; contexts passed later
     * are ignored.
     */
    public static synchronized MdeskSdk getInstance(Context ctx) {
        if (instance == null) {
            instance = new MdeskSdk(ctx);
        }
        return instance;
    }

    /**
     * Reads the whole stream in 4096-char chunks (1024 << 2) with the platform default charset and
     * returns it as one string; the stream is not closed here.
     */
    public static String toString(InputStream inputStream) throws IOException {

        StringWriter writer = new StringWriter();

        char[] buffer = new char[1024 << 2];
        Reader reader = new InputStreamReader(inputStream);
        int n = 0;
        while (-1 != (n = reader.read(buffer))) {
            writer.write(buffer, 0, n);
        }

        return writer.toString();
    }

    private Context context;

    private HttpClientFactory clientFactory;

    /**
     * Private, so instances come only from getInstance; the context serves telephony, connectivity
     * and header lookups.
     */
    private MdeskSdk(Context ctx) {
        this.context = ctx;
        clientFactory = new HttpClientFactory(ctx);
    }

    /**
     * 登录，
     *
     * @param appid     应用唯一标识
     * @param appSecret 应用密钥
     * @param pubKey    Base64编码的rsa公钥
     * @param useHttps  是否使用https
     * @return LoginResult
     * @throws HttpClientRequestFailed         http请求失败，例如超时、各种http错误
     * @throws ParameterFormatFailedException  参数格式化并转为json 失败，小概率出现，请关注异常详情
     * @throws EncryptedFailedException        参数加密失败，一般不会失败
     */
    public LoginResult login(String appid, String appSecret, String pubKey,
                             boolean useHttps) throws ParameterFormatFailedException,
            HttpClientRequestFailed, EncryptedFailedException {
        // Each call builds a new client with its own single connection, shut down when it ends.
        HttpClient client = clientFactory.createClient();
        try {
            return login(client, appid, appSecret, pubKey, useHttps);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 登录，使用调用方提供的客户端
     *
     * @param client    客户端可以单独提供，以最大限度使用框架特性
     * @param appid     应用唯一标识
     * @param appSecret 应用密钥
     * @param pubKey    Base64编码的rsa公钥
     * @param useHttps  是否使用https
     * @return LoginResult
     * @throws EncryptedFailedException        参数加密失败，一般不会失败
     * @throws HttpClientRequestFailed         http请求失败，例如超时、各种http错误
     * @throws ParameterFormatFailedException  参数格式化并转为json 失败，小概率出现，请关注异常详情
     */
    public LoginResult login(HttpClient client, String appid,
                             String appSecret, String pubKey, boolean useHttps)
            throws EncryptedFailedException, ParameterFormatFailedException,
            HttpClientRequestFailed {

        String appidValue = null;
        try {

            // Putting the current time in milliseconds first makes the plaintext, like
            // "<millis>#appid", change on each call.
            String timeAndIdText = System.currentTimeMillis() + "#" + appid;

            appidValue = RsaEncryptor.encrypt(
                    timeAndIdText, pubKey);
        } catch (Exception e) {
            throw new EncryptedFailedException(
                    "encrypt appid failed", e);
        }
        String encAppSecretKey;
        try {
            encAppSecretKey = RsaEncryptor.encrypt(appSecret, pubKey);
        } catch (Exception e) {
            throw new EncryptedFailedException("encrypt appsecret failed",
                    e);
        }
        // From here the flow is the same as for a caller who supplies already encrypted values.
        return loginWithEncrptedInfo(client, appidValue, encAppSecretKey, useHttps);
    }

    /**
     * 使用已加密的appid和应用密钥向服务器请求登录。
     * <p>
     * 客户端的dt字段为:login_info
     * <p>
     *
     * @param encAppidVal        rsa加密后的“当前时间毫秒值#appid”
     * @param encAppSecretKeyVal rsa加密后的应用密钥
     * @param useHttps           是否使用https
     * @return LoginResult
     * @throws ParameterFormatFailedException
     * @throws HttpClientRequestFailed
     */
    public LoginResult loginWithEncrptedInfo(String encAppidVal,
                                             String encAppSecretKeyVal, boolean useHttps)
            throws ParameterFormatFailedException, HttpClientRequestFailed {
        // Each call gets a fresh client, and shutting its connection manager down in finally
        // releases the connection even when the request throws; createClient runs outside the try,
        // so a RuntimeException from building the client reaches the caller unwrapped.
        HttpClient client = clientFactory.createClient();
        try {
            return loginWithEncrptedInfo(client, encAppidVal, encAppSecretKeyVal, useHttps);
        } finally {
            client.getConnectionManager().shutdown();
        }

    }

    /**
     * 使用已加密的appid和应用密钥向服务器请求登录。
     * <p>
     * 客户端的dt字段为:login_info
     * <p>
     *
     * @param client             客户端可以单独提供，以最大限度使用框架特性
     * @param encAppidVal        rsa加密后的“当前时间毫秒值#appid”
     * @param encAppSecretKeyVal rsa加密后的应用密钥
     * @param useHttps           是否使用https
     * @return LoginResult
     * @throws ParameterFormatFailedException
     * @throws HttpClientRequestFailed
     */
    public LoginResult loginWithEncrptedInfo(HttpClient client,
                                             String encAppidVal, String encAppSecretKeyVal, boolean useHttps)
            throws ParameterFormatFailedException, HttpClientRequestFailed {
        // Top-level request fields; cmdtype is sent as an empty string.
        Bundle params = new Bundle();
        params.putString("cmd", "authentication login");
        params.putString("cmdtype", "");
        params.putString("appId", encAppidVal);
        params.putString("appSecretKey", encAppSecretKeyVal);
        // This nested bundle becomes a nested JSON object under "data".
        Bundle dataParam = new Bundle();
        dataParam.putString("dt", "login_info");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId may return null; encryptWithTimestamp then returns null and the
        // converter writes JSON null for imsi, whereas the IMSI header is skipped when empty.
        String imsi = telephonyManager.getSubscriberId();
        imsi = TimestampEncryptor.encryptWithTimestamp(imsi);
        dataParam.putString("imsi", imsi);
        params.putBundle("data", dataParam);

        // The base URL comes from the hutu.mdesk.url system property, falling back to the built-in
        // default, and "/service/request" is always appended.
        String url = System.getProperty("hutu.mdesk.url", "http://service.example") + "/service/request";
        if (useHttps) {
            // Only a leading "http:" is rewritten, so a property value that already uses https
            // stays unchanged.
            url = url.replaceFirst("^http:", "https:");
        }

        try {
            HttpPost request = new HttpPost(url);
            RequestHeaders.addDeviceHeaders(context, new PostHeaderSink(
                    request));

            JSONObject json = BundleJsonConverter.toJson(new JSONObject(),
                    params);
            request.addHeader("Content-Type",
                    "application/json; charset=UTF-8");

            // The body is encoded as UTF-8, matching the declared charset.
            request.setEntity(new StringEntity(json.toString(), "UTF-8"));

            HttpResponse response = client.execute(request);

            StatusLine statusLine = response.getStatusLine();
            // The body is read before the status check so that a non-200 error message can include
            // the server's reply.
            InputStream inputStream = response.getEntity().getContent();
            String respString = toString(inputStream);

            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                throw new HttpClientRequestFailed(
                        "http request failed, status code=="
                                + statusLine.getStatusCode() + " resp data:\n"
                                + respString);
            }
            // This inner catch labels JSON errors from the response, including a success reply
            // without userInfo, as undecodable data rather than as request formatting errors.
            try {
                JSONObject respJson = new JSONObject(respString);
                return new LoginResult(respJson);
            } catch (JSONException e) {
                throw new ParameterFormatFailedException(
                        "response data cannot decode:\n" + respString, e);
            }

        } catch (JSONException e) {
            throw new ParameterFormatFailedException(
                    "parameter cannot format to json string", e);
        } catch (ParameterFormatFailedException e) {
            throw e;
        } catch (HttpClientRequestFailed e) {
            throw e;
        } catch (Exception e) {
            throw new HttpClientRequestFailed(e.getMessage(), e);
        }
    }

}
