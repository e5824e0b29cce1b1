/*
 * Stand-in for the hospital's bank-payment web service (<base>/BTIS.Web/services/bank2.asmx) that
 * tw.com.valrolin.cidtpayment.BankPaymentApi calls: Authenticate, CompleteAuthenticate, GetBankList,
 * GetBankByHospital, GetPayInfo3 and GetReceiptList2 (POSTs of JSON) and Payment2 (GET with query
 * parameters). Plain HTTP on this machine's loopback address; it works on the data in
 * /standin/bank.json, loaded fresh at every start, and keeps payments and certify codes in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.valrolin.cidtpayment.a.Md5Hasher;

public class BankPaymentServer {
    private static final String PATH = "/BTIS.Web/services/bank2.asmx";
    /** The request fields each method's authKey hashes, in the order BankPaymentApi joins them. */
    private static final Map<String, String[]> SIGNED_FIELDS = Map.of(
            "Authenticate", new String[]{"hospitalID", "countryNo", "phoneNum", "chartNo", "eqptNo", "phoneOS", "phoneModel", "phoneID", "language"},
            "CompleteAuthenticate", new String[]{"hospitalID", "memberID", "eqptNo", "certifyCode", "language"},
            "GetBankList", new String[]{"hospitalID", "language"},
            "GetBankByHospital", new String[]{"hospitalID", "bankNo", "language"},
            "GetPayInfo3", new String[]{"hospitalID", "idNum", "birthday", "barcodeNo", "transNo", "payStatus", "language"},
            "Payment2", new String[]{"hospitalID", "paySource", "payList", "bankFee", "totalAmt", "payMedia", "idNum", "outBank", "outAccountNo", "language"},
            "GetReceiptList2", new String[]{"hospitalID", "clinicNo", "payStatus", "language"});

    private final HttpServer server;
    private final JSONObject data;
    /** Pending certify codes by memberID + "/" + eqptNo. */
    private final Map<String, String> certifyCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String lastCertifyCode;
    private int eqptSeq, transSeq, medicineSeq = 200;

    private BankPaymentServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on a free port of the loopback address. */
    public static BankPaymentServer start() {
        try {
            JSONObject data;
            try (InputStream in = BankPaymentServer.class.getResourceAsStream("/standin/bank.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            BankPaymentServer s = new BankPaymentServer(server, data);
            server.createContext(PATH + "/", s::handle);
            server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("bank-payment stand-in did not start", e);
        }
    }

    /** http://localhost:PORT/BTIS.Web/services/bank2.asmx , without a trailing slash. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The code Authenticate issued for this member and device, or null once used or never issued. */
    public synchronized String certifyCode(String memberId, String eqptNo) {
        return certifyCodes.get(memberId + "/" + eqptNo);
    }

    public synchronized String lastCertifyCode() {
        return lastCertifyCode;
    }

    public synchronized boolean isPaid(String clinicNo) {
        try {
            return isPaid(find("fees", "clinicNo", clinicNo));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(PATH.length() + 1);
        JSONObject answer;
        try {
            JSONObject request = new JSONObject();
            if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    int eq = pair.indexOf('=');
                    request.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            } else {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            answer = answer(method, request);
        } catch (JSONException | RuntimeException e) {
            answer = fail("資料格式錯誤");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String method, JSONObject r) throws JSONException {
        String[] signedFields = SIGNED_FIELDS.get(method);
        if (signedFields == null) return fail("查無此服務");
        // A field the app left null is missing from its JSON, and Java joined it as "null".
        StringBuilder signed = new StringBuilder();
        for (String field : signedFields) {
            signed.append(r.has(field) ? r.getString(field) : "null");
        }
        if (!data.getString("hospitalId").equals(r.optString("hospitalID"))
                || !Md5Hasher.hashWithSalt(signed.toString()).equals(r.optString("authKey"))) {
            return fail("驗證失敗，請更新至最新版本後再試");
        }
        switch (method) {
            case "Authenticate": {
                String phone = r.optString("phoneNum");
                if (!phone.matches("09\\d{8}")) return fail("手機號碼格式錯誤，請重新輸入");
                String memberId = r.optString("countryNo") + phone.substring(1);
                String eqptNo = String.format("EQ%06d", ++eqptSeq);
                lastCertifyCode = String.format("%06d", random.nextInt(1000000));
                certifyCodes.put(memberId + "/" + eqptNo, lastCertifyCode);
                writeCodeLine(LocalDateTime.now().withNano(0) + " phoneNum=" + phone + " memberID=" + memberId
                        + " eqptNo=" + eqptNo + " certifyCode=" + lastCertifyCode + System.lineSeparator());
                return ok(new JSONArray().put(new JSONObject().put("eqptNo", eqptNo).put("memberID", memberId)), "");
            }
            case "CompleteAuthenticate": {
                String key = r.optString("memberID") + "/" + r.optString("eqptNo");
                if (!certifyCodes.containsKey(key)) return fail("查無驗證申請，請重新取得驗證碼");
                if (!certifyCodes.get(key).equals(r.optString("certifyCode"))) return fail("驗證碼錯誤，請重新輸入");
                certifyCodes.remove(key);
                return ok(new JSONArray(), "");
            }
            case "GetBankList": {
                JSONArray list = new JSONArray();
                JSONArray banks = data.getJSONArray("banks");
                for (int i = 0; i < banks.length(); i++) {
                    list.put(copy(banks.getJSONObject(i), "bankNo", "bankName"));
                }
                return ok(list, "");
            }
            case "GetBankByHospital": {
                JSONObject bank = find("banks", "bankNo", r.optString("bankNo"));
                if (bank == null) return fail("查無此銀行");
                return ok(new JSONArray().put(copy(bank, "bankNo", "bankFee").put("bankNa", bank.getString("bankName"))), "");
            }
            case "GetPayInfo3":
                return payInfo(r);
            case "Payment2":
                return payment(r);
            default: { // GetReceiptList2
                JSONObject fee = find("fees", "clinicNo", r.optString("clinicNo"));
                if (fee == null || isPaid(fee) != "Y".equals(r.optString("payStatus"))) return fail("查無收據資料");
                JSONObject patient = find("patients", "idNum", fee.getString("idNum"));
                String id = patient.getString("idNum");
                String birthday = patient.getString("birthday");
                JSONObject item = copy(fee, "opdDate", "opdTimeName", "deptName", "doctorName", "insuranceInfo",
                        "patientClass", "clinicNo", "receiptNo", "transNo", "transTime", "voucherNo")
                        .put("AccountList", fee.getJSONArray("accounts"))
                        .put("payAmt", payAmt(fee))
                        .put("idNum", id)
                        .put("idNum_hidden", id.substring(0, 3) + "****" + id.substring(id.length() - 3))
                        .put("chartNo", patient.getString("chartNo"))
                        .put("patientName", patient.getString("name"))
                        .put("birthday", (Integer.parseInt(birthday.substring(0, 3)) + 1911) + birthday.substring(3))
                        .put("sex", patient.getString("sex"));
                return ok(new JSONArray().put(item), "");
            }
        }
    }

    /** payStatus "N" lists the unpaid fees, "Y" the paid ones, of a patient or of one clinic number. */
    private JSONObject payInfo(JSONObject r) throws JSONException {
        boolean paid = "Y".equals(r.optString("payStatus"));
        List<JSONObject> fees = new ArrayList<>();
        JSONArray allFees = data.getJSONArray("fees");
        if (!r.optString("barcodeNo").isEmpty()) {
            JSONObject fee = find("fees", "clinicNo", r.optString("barcodeNo"));
            if (fee != null) {
                fees.add(fee);
            }
        } else {
            JSONObject patient = null;
            JSONArray patients = data.getJSONArray("patients");
            for (int i = 0; i < patients.length(); i++) {
                JSONObject p = patients.getJSONObject(i);
                // ID type 1 is the chart number.
                if ("1".equals(r.optString("idType")) ? p.getString("chartNo").equals(r.optString("idNum"))
                        : p.getString("idType").equals(r.optString("idType")) && p.getString("idNum").equalsIgnoreCase(r.optString("idNum"))) {
                    patient = p;
                }
            }
            if (patient == null) return fail("查無病患資料，請確認證件類別與號碼");
            if (!patient.getString("birthday").equals(toRocDate(r.optString("birthday")))) return fail("出生日期不符，請重新確認");
            for (int i = 0; i < allFees.length(); i++) {
                if (allFees.getJSONObject(i).getString("idNum").equals(patient.getString("idNum"))) {
                    fees.add(allFees.getJSONObject(i));
                }
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject fee : fees) {
            if (isPaid(fee) == paid) {
                JSONObject patient = find("patients", "idNum", fee.getString("idNum"));
                list.put(copy(fee, "clinicNo", "opdDate", "opdTimeName", "deptName", "doctorName", "lockYN",
                        "receiveMedicineNo", "feesDate", "feeeDate", "lockDecription", "transNo", "transTime", "specialFlag")
                        .put("payAmt", payAmt(fee))
                        .put("chartNo", patient.getString("chartNo"))
                        .put("patientName", patient.getString("name"))
                        .put("idNum", patient.getString("idNum"))
                        .put("birthday", patient.getString("birthday")));
            }
        }
        return list.length() == 0 ? fail(paid ? "查無繳費紀錄" : "目前沒有待繳費用") : ok(list, "");
    }

    /**
     * payList is "clinicNo:payAmt" pairs joined by commas; totalAmt must be their sum plus the
     * bank fee of outBank. Marks the fees paid and gives each a receipt.
     */
    private JSONObject payment(JSONObject r) throws JSONException {
        JSONObject patient = find("patients", "idNum", r.optString("idNum"));
        if (patient == null) return fail("查無病患資料");
        if (!patient.getString("birthday").equals(toRocDate(r.optString("birthday")))) return fail("出生日期不符，請重新確認");
        JSONObject bank = find("banks", "bankNo", r.optString("outBank"));
        if (bank == null || r.optString("outAccountNo").isEmpty()) return fail("請設定扣款銀行與帳號");
        if (!bank.getString("bankFee").equals(r.optString("bankFee"))) return fail("手續費金額不符");
        List<JSONObject> fees = new ArrayList<>();
        int total = Integer.parseInt(bank.getString("bankFee"));
        for (String item : r.optString("payList").split(",")) {
            String[] pair = item.split(":");
            JSONObject fee = find("fees", "clinicNo", pair[0]);
            if (pair.length != 2 || fee == null || fees.contains(fee) || !fee.getString("idNum").equals(patient.getString("idNum"))) {
                return fail("繳費項目錯誤");
            }
            if (isPaid(fee)) return fail("門診編號 " + pair[0] + " 已完成繳費");
            if ("Y".equals(fee.getString("specialFlag")) || "Y".equals(fee.getString("lockYN"))) {
                return fail("門診編號 " + pair[0] + " 暫停線上繳費，請至批價櫃檯繳納");
            }
            if (!pair[1].equals(payAmt(fee))) return fail("門診編號 " + pair[0] + " 繳費金額不符");
            fees.add(fee);
            total += Integer.parseInt(pair[1]);
        }
        if (!String.valueOf(total).equals(r.optString("totalAmt"))) return fail("繳費總金額不符");
        LocalDateTime now = LocalDateTime.now();
        String transNo = "T" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%03d", ++transSeq);
        String transTime = now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < fees.size(); i++) {
            String medicineNo = String.valueOf(++medicineSeq);
            fees.get(i).put("transNo", transNo).put("transTime", transTime).put("receiveMedicineNo", medicineNo)
                    .put("receiptNo", "R" + transNo.substring(1) + (i + 1))
                    .put("voucherNo", "V" + transNo.substring(1) + (i + 1));
            list.put(new JSONObject().put("bankRc", "0000").put("bankMsg", "扣款成功").put("transNo", transNo)
                    .put("payStat", "Y").put("receiveMedicineNo", medicineNo)
                    .put("transDate", now.format(DateTimeFormatter.BASIC_ISO_DATE)).put("transTime", transTime)
                    .put("transFee", bank.getString("bankFee")));
        }
        return ok(list, "繳費成功，交易序號 " + transNo);
    }

    private JSONObject find(String array, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(array);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean isPaid(JSONObject fee) throws JSONException {
        return fee != null && !fee.getString("transNo").isEmpty();
    }

    private static String payAmt(JSONObject fee) throws JSONException {
        int sum = 0;
        JSONArray accounts = fee.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            sum += Integer.parseInt(accounts.getJSONObject(i).getString("PatientOwnAmt"));
        }
        return String.valueOf(sum);
    }

    /** Birthdays come as yyyyMMdd or ROC yyyMMdd; the former is turned into the latter. */
    private static String toRocDate(String birthday) {
        return birthday.length() == 8
                ? String.format("%03d", Integer.parseInt(birthday.substring(0, 4)) - 1911) + birthday.substring(4)
                : birthday;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.put(key, from.getString(key));
        }
        return to;
    }

    private static void writeCodeLine(String line) {
        try {
            Path file = Paths.get(System.getProperty("bankPayment.codeFile", "target/standin-certify-codes.txt"));
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * resultList goes out as a JSON array, not as a string holding one: GetBankList, GetPayInfo3
     * and GetReceiptList2 strip every backslash from the body before parsing, and getString turns
     * the array back into the text the other methods parse again.
     */
    private static JSONObject ok(JSONArray resultList, String message) throws JSONException {
        return new JSONObject().put("isSuccess", "Y").put("message", message).put("resultList", resultList);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("isSuccess", "N").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
