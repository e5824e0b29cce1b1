/*
 * Stand-in for the hospital's patient-query (check-in) server that tw.com.valrolin.ttch.PatientQueryApi
 * calls: HTTPS, POST <base>/XD/patientquery with base /MvcPatientQueryWeb/. It runs on this
 * machine's loopback address with the certificate the app ships (src/main/res/raw/patient_server.crt)
 * and works on the data in /standin/patients.json, loaded fresh at every start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PatientQueryServer {
    private static final String BASE_PATH = "/MvcPatientQueryWeb/";
    // Test stand-in only: the password of stubs/standin/patient_server.p12.
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final JSONObject data;
    private final List<JSONObject> checkIns = new ArrayList<>();

    private PatientQueryServer(HttpsServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on a free port of the loopback address. */
    public static PatientQueryServer start() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = PatientQueryServer.class.getResourceAsStream("/standin/patient_server.p12")) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            PatientQueryServer s = new PatientQueryServer(server, readJson("/standin/patients.json"));
            server.createContext(BASE_PATH + "XD/patientquery", s::handle);
            server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("patient-query stand-in did not start", e);
        }
    }

    /** https://localhost:PORT/MvcPatientQueryWeb/ , the value for the system property patientQuery.url. */
    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The accepted check-ins so far, oldest first; each has id, idType, name, date (yyyy-MM-dd),
     * time (HH:mm:ss), dept, doctor and number.
     */
    public synchronized List<JSONObject> checkIns() {
        return new ArrayList<>(checkIns);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        JSONObject answer;
        try {
            answer = checkIn(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException | NumberFormatException e) {
            answer = fail("資料格式錯誤");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject checkIn(JSONObject request) throws JSONException {
        if (!data.getString("authKey").equals(request.optString("authkey"))
                || !data.getString("hospitalId").equals(request.optString("hospitalid"))) {
            return fail("驗證失敗，請更新至最新版本後再試");
        }
        if (!data.getString("ssid").equalsIgnoreCase(request.optString("ssid"))) return fail("請連線至院內無線網路後再報到");
        JSONObject patient = null;
        JSONArray patients = data.getJSONArray("patients");
        for (int i = 0; i < patients.length(); i++) {
            JSONObject p = patients.getJSONObject(i);
            if (p.getString("id").equalsIgnoreCase(request.optString("patnumber"))
                    && p.getString("idType").equals(request.optString("useridtype"))) {
                patient = p;
            }
        }
        if (patient == null) return fail("查無您的病患資料，請確認證件類別與號碼");
        if (!patient.getString("birthday").equals(toRocDate(request.optString("birthday")))) {
            return fail("出生日期不符，請重新確認");
        }
        String today = LocalDate.now().toString();
        for (JSONObject c : checkIns) {
            if (c.getString("id").equals(patient.getString("id")) && c.getString("date").equals(today)) {
                return fail("您今日已完成報到，請勿重複報到");
            }
        }
        JSONObject appointment = patient.getJSONObject("appointment");
        JSONObject record = new JSONObject()
                .put("id", patient.getString("id"))
                .put("idType", patient.getString("idType"))
                .put("name", patient.getString("name"))
                .put("date", today)
                .put("time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                .put("dept", appointment.getString("dept"))
                .put("doctor", appointment.getString("doctor"))
                .put("number", appointment.getString("number"));
        checkIns.add(record);
        return new JSONObject().put("isSuccess", "Y").put("resultlist", patient.getString("name") + " 您好，報到成功。\n"
                + "今日門診：" + record.getString("dept") + " " + record.getString("doctor") + " 醫師，看診號碼 "
                + record.getString("number") + " 號。");
    }

    /** The app sends ROC yyyMMdd and falls back to yyyyMMdd; the latter is turned into the former. */
    private static String toRocDate(String birthday) {
        return birthday.length() == 8
                ? String.format("%03d", Integer.parseInt(birthday.substring(0, 4)) - 1911) + birthday.substring(4)
                : birthday;
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("isSuccess", "N").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readJson(String resource) throws IOException, JSONException {
        try (InputStream in = PatientQueryServer.class.getResourceAsStream(resource)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
