/*
 * Sends a patient lookup as a JSON body over HTTPS and turns the reply into a ResultInfo.
 * queryPatient resets the two public status fields, builds the request pairs and hands them to
 * postRequest. postRequest serializes the pairs with toJsonString, sends them over a connection
 * using the certificate-based SSL context, and returns the body or an empty string. parseResponse
 * then reads the JSON and records failures in statusCode and errorMessage. The request runs
 * synchronously on the calling thread, and because the status fields are per-instance state,
 * queries running at the same time on one instance would share them.
 */
package tw.com.valrolin.ttch;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valrolin.ttch.model.ResultInfo;
import tw.com.valrolin.ttch.ssl.CertificateSslContextFactory;
import tw.com.valrolin.ttch.ssl.TlsSocketFactory;
import tw.com.valrolin.ttch.util.AppUtils;

public class PatientQueryApi {
    /**
     * Holds exception text from postRequest, the server's own message, or a parse error note;
     * stays empty when nothing failed.
     */
    public String errorMessage;
    /**
     * Empty after a successful parse; ErrUser when the server answered without isSuccess Y, and
     * Err02 when the reply is not JSON or lacks an expected key.
     */
    public String statusCode;

    /**
     * success is true only when the reply parsed and statusCode stayed empty; for a reply whose
     * isSuccess is Y, message holds the resultlist string. When nothing came back, a freshly
     * constructed ResultInfo is returned and errorMessage explains why.
     */
    public ResultInfo queryPatient(Context context, String hospitalid, String language, String patnumber, String birthday, String ssid, String useridtype) {
        statusCode = "";
        errorMessage = "";
        String url = ServerEnvironment.Release.getUrl() + "XD/patientquery";
        final List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("hospitalid", hospitalid));
        nameValuePairs.add(new BasicNameValuePair("language", language));
        nameValuePairs.add(new BasicNameValuePair("patnumber", patnumber));
        nameValuePairs.add(new BasicNameValuePair("birthday", birthday));
        nameValuePairs.add(new BasicNameValuePair("ssid", ssid));
        nameValuePairs.add(new BasicNameValuePair("authkey", "AUTH_KEY_PLACEHOLDER"));
        nameValuePairs.add(new BasicNameValuePair("useridtype", useridtype));
        if (nameValuePairs != null) {
            // only the count is logged, the values hold personal data and the auth key
            Log.v("patientQuery params ", String.valueOf(nameValuePairs.size()));
        }

        // postRequest returns an empty string rather than throwing on network, TLS or HTTP
        // failure, so the empty check below covers all of those cases.
        String result = postRequest(context, url, nameValuePairs).trim();

        if (result != null && !result.equals("")) {
            String patientQueryData = parseResponse(result);

            Log.v("patientQuery result ", result == null || result.equals("") ? "result is null" : result);
            boolean isSuccess = false;
            if (statusCode != null) {
                if (statusCode.equals("")) {
                    isSuccess = true;
                }
            }

            ResultInfo info = new ResultInfo();
            info.message = patientQueryData;
            info.success = isSuccess;
            return info;

        }
        return new ResultInfo();
    }

    /**
     * Writes the JSON body, then reads the reply only for HTTP 200; any other status is logged and
     * yields an empty string with errorMessage left unchanged.
     */
    private String postRequest(Context context, String _url, List<NameValuePair> nameValuePairs) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String result = "";
        try {
            URL url = new URL(_url);
            try {
                String data = toJsonString(nameValuePairs);

                // The cast requires an https URL. A null SSL context returns before any request is
                // sent, and the finally block then runs with both streams still null.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                CertificateSslContextFactory factory = new CertificateSslContextFactory();
                SSLContext sslCtx = factory.createSslContext(context, _url);
                if (sslCtx == null) {
                    return "";
                }
                urlConnection.setSSLSocketFactory(new TlsSocketFactory(sslCtx.getSocketFactory()));
                // Strict verification rejects a certificate whose names do not match the host.
                urlConnection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("POST");
                // Reading waits up to 30 s and connecting up to 20 s; exceeding either throws
                // SocketTimeoutException.
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(20000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                outputStream.close();
                // Timing starts after the body is sent, so the logged time covers waiting for the
                // response, not the upload.
                long starTime = AppUtils.Stopwatch.now();
                int HttpResult = urlConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    AppUtils.Stopwatch.logElapsed("response Time  ", starTime);
                    inputStream = urlConnection.getInputStream();
                    result = readStream(inputStream);
                } else {
                    Log.i("Error Tag", "Error" + HttpResult);
                }
            } catch (SocketTimeoutException e1) {
                e1.printStackTrace();
                errorMessage = e1.toString();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = e.toString();
            }

        } catch (MalformedURLException e3) {
            e3.printStackTrace();
            errorMessage = e3.toString();
        } finally {
            closeStreams(inputStream, outputStream);
        }

        return result;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1, closes it, and decodes the bytes
     * with the platform default charset.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int i;
        while ((i = is.read(buffer)) != -1) {

            bo.write(buffer, 0, i);
        }

        is.close();
        String string = bo.toString();
        bo.close();

        return string;
    }

    /**
     * Returns null and sets Err02 when the text is not JSON. For {"isSuccess":"N","message":"Not
     * found"} it sets ErrUser, copies Not found into errorMessage and returns null. A missing
     * isSuccess, resultlist or message key makes getString throw, which also ends in Err02.
     */
    private String parseResponse(String result) {
        long start = AppUtils.Stopwatch.now();
        JSONObject json;
        String response = null;
        try {
            json = new JSONObject(result.trim());

        } catch (final JSONException e) {
            statusCode = "Err02";
            errorMessage = "Json Exception";
            e.printStackTrace();
            return response;
        }
        AppUtils.Stopwatch.logElapsed("convert JSONObject", start);
        long start2 = AppUtils.Stopwatch.now();
        try {
            if (json.getString("isSuccess") != null && json.getString("isSuccess").equals("Y")) {
                response = json.getString("resultlist");
                if (response == null) {
                    response = "";
                }
            } else {
                statusCode = "ErrUser";
                errorMessage = json.getString("message");
            }
        } catch (Exception e) {
            statusCode = "Err02";
            errorMessage = "Json Exception";
        }

        AppUtils.Stopwatch.logElapsed("Set Data ", start2);


        return response;
    }


    /**
     * Builds a flat JSON object with one member per pair; a pair whose put fails is logged and
     * skipped, and a repeated name keeps the later value.
     */
    private String toJsonString(List<NameValuePair> nameValuePairs) {
        JSONObject json = new JSONObject();
        for (NameValuePair pair : nameValuePairs) {
            try {
                json.put(pair.getName(), pair.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json != null ? json.toString() : "";
    }

    /**
     * Each close is guarded separately, so a failing input close still lets the output close run;
     * the output stream has normally been closed already by this point.
     */
    private static void closeStreams(InputStream is, OutputStream os) {

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Both environments point at the same base URL, which the system property patientQuery.url
     * can replace; queryPatient always uses Release.
     */
    public enum ServerEnvironment {
        Test {
            @Override
            public String getUrl() {
                return System.getProperty("patientQuery.url", "https://patientapi.example/MvcPatientQueryWeb/");
            }
        },
        Release {
            @Override
            public String getUrl() {
                return System.getProperty("patientQuery.url", "https://patientapi.example/MvcPatientQueryWeb/");
            }
        };

        public abstract String getUrl();

    }
}
