/*
 * Checks on a background thread whether a user may act as machine administrator on a device
 * reached over HTTPS, then hands the boolean and the host to a listener on the main thread. The
 * constructor fixes host and port from the connection info. doInBackground first POSTs an empty
 * body to the validate path to get a session token, adding stored login credentials when a saved
 * flag is set. It then POSTs a JSON credential body to the auth path with that token. The result
 * is true when the token comes back empty, when the roles include machine_administrator, or when
 * the device answers with one of two error ids; every other outcome of the second call gives
 * false.
 */
package com.velralio.smartprint.easyconnection.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.PortInfo;
import com.velralio.tokenutil.TokenUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs with no input or progress values and yields a Boolean; as with any AsyncTask, an instance
 * can execute only once, so create a new one for each check.
 */
public class AuthenticationAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String PRODUCT_ID = "YOUR_PRODUCT_ID";

    private static final String REST_PATH_CAPABILITY = "/rws/system/validate";
    private static final String REST_PATH_AUTH_REQUEST = "/rws/system/auth/userAuthRequest";

    /**
     * Used by the constructor only when the connection info has no port info: 443 for a
     * local-network connection, and this value for any other type.
     */
    private static final String DEFAULT_WIDI_HTTPS_PORT = "53443";
    private static final String DEFAULT_HTTPS_PORT = "443";

    private static final String HEADER_X_SS_ACCESSTOKEN = "X-SS-AccessToken";
    private static final String HEADER_HOST	= "Host";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HEADER_X_APPLICATION_ID = "X-Application-Id";
    private static final String HEADER_AUTHORIZATION = "Authorization";

    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse(CONTENT_TYPE_JSON);

    private static final String KEY_USER_ID = "userID";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CREDENTIAL = "credential";

    /**
     * Error ids that requestAuthentication turns into a true result when one is the first
     * message_id in an error reply.
     */
    private static final String ERROR_NOT_FOUND = "error.path_no_exist";
    private static final String ERROR_FUNCTION_INVALID = "error.function_invalid";

    private final String ACCESS_CODE = "YOUR_ACCESS_CODE";

    private Context mContext = null;
    private String mUserId = null;
    private String mPassword = null;
    private String mIpAddress = null;
    private String mPort = null;
    private AuthenticationAsyncTaskListener mListener = null;

    /**
     * Stores the arguments and derives host and port once; connectionInfo and its network must be
     * non-null, since both are dereferenced here.
     */
    public AuthenticationAsyncTask(Context context, ConnectionInfo connectionInfo
            , String userId, String password, AuthenticationAsyncTaskListener listener) {
        mContext = context;
        mUserId = userId;
        mPassword = password;
        mListener = listener;

        mIpAddress = connectionInfo.getNetwork().getHostName();
        PortInfo portInfo = connectionInfo.getPort();
        // Example: port info reporting HTTPS port 8443 gives "8443"; with no port info, a
        // LOCAL_NETWORK connection gives "443" and any other type gives "53443".
        if (portInfo != null) {
            mPort = String.valueOf(portInfo.getHttpsPort());
        } else {
            mPort = (connectionInfo.getConnectionType() == ConnectionInfo.ConnectionType.LOCAL_NETWORK)
                    ? DEFAULT_HTTPS_PORT: DEFAULT_WIDI_HTTPS_PORT;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String sessionToken = getSessionToken();
        // The || short-circuits: an empty token, including one left empty by a failed first call,
        // returns true without the second request; otherwise the auth check decides.
        return TextUtils.isEmpty(sessionToken) || requestAuthentication(sessionToken);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground; the listener must be non-null, and it also
        // receives the host taken from the connection info.
        mListener.onAuthenticationResult(result, mIpAddress);
    }

    /**
     * Returns the sessionToken field of the JSON reply, or "" when the call fails, the body is not
     * JSON or the field is absent; the status code is not checked, so an error reply lacking that
     * field also gives "".
     */
    private String getSessionToken() {
        String sessionToken = "";

        RequestBody requestBody = RequestBody.create(null, new byte[] {});
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://" + mIpAddress +":"+ mPort + REST_PATH_CAPABILITY)
                .addHeader(HEADER_HOST, mIpAddress)
                .addHeader(HEADER_CONTENT_LENGTH, "0")
                .addHeader(HEADER_X_APPLICATION_ID, PRODUCT_ID)
                .addHeader(HEADER_X_SS_ACCESSTOKEN, TokenUtil.getToken(ACCESS_CODE))
                .method("POST", requestBody);

        // When the stored checkbox flag is set, the saved login name and password are sent as
        // name:password in the Authorization header; mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("homePrefs", 0);
        boolean checked = sharedPrefs.getBoolean("checkboxAuther", false);
        if (checked) {
            String loginName = sharedPrefs.getString("loginName", "");
            String loginPassword = sharedPrefs.getString("loginPassword", "");
            String userInfo = loginName + ":" + loginPassword;
            // Flags 10 are Base64.URL_SAFE (8) plus NO_WRAP (2): no line breaks, with - and _ in
            // place of + and /; for example "a:b" encodes as "YTpi".
            String userInfoBase64Encoding = Base64.encodeToString(userInfo.getBytes(), 10);
            requestBuilder.addHeader(HEADER_AUTHORIZATION, userInfoBase64Encoding);
        }

        OkHttpClient httpClient = getHttpClient();

        try {
            Response response = httpClient.newCall(requestBuilder.build()).execute();
            sessionToken = new JSONObject(response.body().string()).getString("sessionToken");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionToken;
    }

    /**
     * Sends the credentials with the session token and maps the reply to a boolean: true for a 200
     * whose userRole.roleType array holds machine_administrator, or for a non-200 whose first
     * error with a message_id carries one of the two error ids; false otherwise, including on I/O
     * or JSON failure.
     */
    private boolean requestAuthentication(String sessionToken) {
        Request.Builder requestBuilder = null;

        RequestBody requestBody =
                RequestBody.create(MEDIA_TYPE_JSON, createAuthRequestBody());
        try {
            requestBuilder = new Request.Builder()
                    .url("https://" + mIpAddress +":"+ mPort + REST_PATH_AUTH_REQUEST)
                    .addHeader(HEADER_HOST, mIpAddress)
                    .addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .addHeader(HEADER_CONTENT_LENGTH, String.valueOf(requestBody.contentLength()))
                    .addHeader(HEADER_X_APPLICATION_ID, PRODUCT_ID)
                    .addHeader(HEADER_X_SS_ACCESSTOKEN, sessionToken)
                    .method("POST", requestBody);
        } catch (IOException e) {
            e.printStackTrace();
        }

        OkHttpClient httpClient = getHttpClient();

        if (requestBuilder == null) {
            return false;
        } else {
            try {
                Response response = httpClient.newCall(requestBuilder.build()).execute();
                switch (response.code()) {
                    case 200:
                        String body = response.body().string();
                        JSONObject jsonObject = new JSONObject(body);
                        // getJSONObject and getJSONArray throw JSONException when userRole or
                        // roleType is missing; that lands in the catch below and gives false.
                        JSONArray roleTypeArray = jsonObject.getJSONObject("userRole").getJSONArray("roleType");
                        for (int i = 0; i < roleTypeArray.length(); i++) {
                            // Example: roleType ["general","machine_administrator"] returns true
                            // at index 1, while ["general"] leaves the loop and falls through the
                            // break to return false.
                            if ("machine_administrator".equals(roleTypeArray.get(i))) {
                                return true;
                            }
                        }
                        break;
                    default:
                        ResponseBody responseBody = response.body();
                        // A non-200 reply with no body gives false.
                        if (responseBody == null) {
                            return false;
                        }

                        String messageId = null;
                        // Only the first error entry that has a message_id is used; a reply
                        // without an errors array throws JSONException and ends in false.
                        JSONArray errArray = new JSONObject(responseBody.string()).getJSONArray("errors");
                        for (int i = 0; i < errArray.length(); i++) {
                            JSONObject errObject = errArray.getJSONObject(i);
                            if (errObject.has("message_id")) {
                                messageId = errObject.getString("message_id");
                                break;
                            }
                        }
                        // messageId stays null when no entry has a message_id, and equals(null) is
                        // false, so such replies give false.
                        return ERROR_FUNCTION_INVALID.equals(messageId) || ERROR_NOT_FOUND.equals(messageId);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    private OkHttpClient getHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        SSLSocketFactory sslSocketFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            sslContext.init(null, trustManagers, new SecureRandom());
            // create an ssl socket factory with our all-trusting manager
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (sslSocketFactory == null) {
            // use the default ssl socket factory
            return builder.build();
        } else {
            // use the customized ssl socket factory that trust all certificates
            builder.sslSocketFactory(sslSocketFactory);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            return builder.build();
        }
    }

    /**
     * Builds {"credential":{"userID":...,"password":...}}; org.json's put removes a key whose
     * value is null, so a null user id or password leaves that key out.
     */
    private String createAuthRequestBody() {
        JSONObject credentialObject = new JSONObject();
        JSONObject outerObject = new JSONObject();
        try {
            credentialObject.put(KEY_USER_ID, mUserId);
            credentialObject.put(KEY_PASSWORD, mPassword);
            outerObject.put(KEY_CREDENTIAL, credentialObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outerObject.toString();
    }


}
