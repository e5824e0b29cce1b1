/*
 * Calls a remote payment web service and maps its JSON replies into result objects. Each public
 * method joins a fixed hospital ID and its inputs into one string and passes it to
 * Md5Hasher.hashWithSalt to get an authKey, sends the fields as a JSON POST (submitPayment uses a
 * GET query string instead), reads the body as text and parses it. The address comes from
 * getServiceUrl, and https addresses get a client built by createHttpClient. authenticate,
 * getBankByHospital and completeAuthenticate report failure in the returned object's success and
 * message fields; the array-returning methods report transport and parse failures through the
 * instance's errorCode and errorMessage, which every method clears first, so concurrent calls on
 * one instance overwrite each other's error state.
 */
package tw.com.valrolin.cidtpayment;

import android.net.Uri;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.valrolin.cidtpayment.a.Credential;
import tw.com.valrolin.cidtpayment.a.FeeRecord;
import tw.com.valrolin.cidtpayment.a.Md5Hasher;
import tw.com.valrolin.cidtpayment.a.NameValue;
import tw.com.valrolin.cidtpayment.a.OpdRecord;
import tw.com.valrolin.cidtpayment.a.OrderInfo;
import tw.com.valrolin.cidtpayment.a.PayResult;
import tw.com.valrolin.cidtpayment.a.PaymentRequest;
import tw.com.valrolin.cidtpayment.a.SimpleRecord;

public class BankPaymentApi {
	/**
	 * Sent as hospitalID in every request and always first in every authKey input string; the
	 * shown code never reassigns it.
	 */
	private static String hospitalId = "HOSPITAL_ID_PLACEHOLDER";

	/**
	 * Empty after a call that found no error; otherwise Err02 (request, read or parse failure),
	 * Err03 (ConnectTimeoutException), Err06 or ErrUser (server answered isSuccess other than
	 * "Y"). Only the array-returning methods set it.
	 */
	public String errorCode;
	public String errorMessage;

	private static String getServiceUrl(String url) {
		// The passed URL is ignored; the service address comes from the "bankPayment.url" system
		// property, which defaults to the fixed address.
		return System.getProperty("bankPayment.url", "https://payment-api.example/BTIS.Web/services/bank2.asmx");
	}

	/**
	 * Builds a client whose https scheme uses the platform's default SSL socket factory, with a
	 * 30-second connect timeout, HTTP/1.1 and UTF-8 content charset. A new client is built on
	 * every call from this class, so nothing is pooled between requests.
	 */
	public static HttpClient createHttpClient() {
		DefaultHttpClient client;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			// BROWSER_COMPATIBLE_HOSTNAME_VERIFIER is Apache's verifier that lets a wildcard in
			// the certificate name match any one subdomain level.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			// 30 * 1000 = 30000 ms bounds only the connect phase; no socket read timeout is set
			// here.
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			// Registers both schemes so the connection manager can serve either kind of URL with
			// its usual default port.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		
		return client;
	}

	/**
	 * Sends the device and patient identity and returns an OrderInfo whose success is "Y" with
	 * eqptNo and memberId filled, or "N" with a message. It never throws for network or parse
	 * failures and leaves errorCode empty.
	 */
	public OrderInfo authenticate(String hospitalUrl, String countryNo, String phoneNum, String chartNo, String eqptNo,
			String phoneOS, String phoneModel, String phoneId, String language, String flag) {
		OrderInfo oi = new OrderInfo();
		errorCode = "";
		errorMessage = "";

		String serviceUrl = getServiceUrl(hospitalUrl) + "/Authenticate";

		String hid = hospitalId;
		// The fields are joined with no separators, in this exact order, before hashing; flag is
		// sent but not hashed. The server must use the same order, so reordering any term changes
		// the key.
		String authKey = Md5Hasher
				.hashWithSalt(hid + countryNo + phoneNum + chartNo + eqptNo + phoneOS + phoneModel + phoneId + language);

		HttpClient client;
		// The service URL must be at least five characters long: substring runs outside any try
		// block, so a shorter URL throws StringIndexOutOfBoundsException out of the method.
		if (serviceUrl.trim().substring(0, 5).equalsIgnoreCase("https")) {
			client = createHttpClient();
		} else {
			client = new DefaultHttpClient();
		}

		HttpResponse httpResponse;
		JSONObject jr = new JSONObject();

		try {
			HttpPost httppost = new HttpPost(serviceUrl);
			jr.put("hospitalID", hid);
			jr.put("countryNo", countryNo);
			jr.put("phoneNum", phoneNum);
			jr.put("chartNo", chartNo);
			jr.put("eqptNo", eqptNo);
			jr.put("phoneOS", phoneOS);
			jr.put("phoneModel", phoneModel);
			jr.put("phoneID", phoneId);
			jr.put("language", language);
			jr.put("flag", flag);
			jr.put("authKey", authKey);
			StringEntity s = new StringEntity(jr.toString());
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(s);

			// Any HTTP status is accepted here; only a missing or unparsable body is treated as
			// failure further on.
			httpResponse = client.execute(httppost);
		} catch (ClientProtocolException e) {
			oi.success = "N";
			oi.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return oi;
		} catch (ConnectTimeoutException e) {
			oi.success = "N";
			oi.message = "\u9023\u7dda\u903e\u6642\n\u8acb\u6aa2\u67e5\u7db2\u8def\u8a2d\u5b9a\u6216\u7a0d\u5f8c\u518d\u8a66";
			return oi;
		} catch (Exception e) {
			oi.success = "N";
			oi.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return oi;
		}

		String xml = "";
		try {
			// Reads the whole body as a string in the entity's charset. A null entity throws and
			// lands in the general handler.
			xml = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			oi.success = "N";
			oi.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return oi;
		} catch (ConnectTimeoutException e) {
			oi.success = "N";
			oi.message = "\u9023\u7dda\u903e\u6642\n\u8acb\u6aa2\u67e5\u7db2\u8def\u8a2d\u5b9a\u6216\u7a0d\u5f8c\u518d\u8a66";
			return oi;
		} catch (Exception e) {
			oi.success = "N";
			oi.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return oi;
		}

		try {
			JSONObject jo = new JSONObject(xml);

			// getString throws when isSuccess is missing, which the outer catch turns into the
			// generic error message instead of a server message.
			if (jo.getString("isSuccess").equals("Y")) {
				// resultList is read as text and parsed again as an array; only its first element
				// is used, and an empty array makes getJSONObject(0) throw, giving the generic
				// error.
				String rl = jo.getString("resultList");

				JSONArray jaResultList = new JSONArray(rl);
				JSONObject joResultList = jaResultList.getJSONObject(0);

				oi.success = "Y";
				oi.eqptNo = joResultList.getString("eqptNo");
				oi.memberId = joResultList.getString("memberID");
				oi.message = "";
			} else {
				// Passes the server's own message through; if that key is absent, the catch below
				// replaces it with the generic message.
				oi.success = "N";
				oi.message = jo.getString("message");
			}
		} catch (Exception e) {
			oi.success = "N";
			oi.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
		}

		return oi;
	}

	/**
	 * Fetches the single bank record for this hospital and bankNo, returning it in a
	 * PaymentRequest with the same success/message convention as authenticate. The hash covers
	 * hospital ID, bankNo and language, but not flag.
	 */
	public PaymentRequest getBankByHospital(String hospitalUrl, String bankNo, String language, String flag) {
		PaymentRequest pr = new PaymentRequest();
		errorCode = "";
		errorMessage = "";

		String serviceUrl = getServiceUrl(hospitalUrl) + "/GetBankByHospital";

		String hid = hospitalId;
		String authKey = Md5Hasher.hashWithSalt(hid + bankNo + language);

		HttpClient client;
		if (serviceUrl.trim().substring(0, 5).equalsIgnoreCase("https")) {
			client = createHttpClient();
		} else {
			client = new DefaultHttpClient();
		}

		HttpResponse httpResponse;
		JSONObject jr = new JSONObject();

		try {
			HttpPost httppost = new HttpPost(serviceUrl);
			jr.put("hospitalID", hid);
			jr.put("bankNo", bankNo);
			jr.put("language", language);
			jr.put("flag", flag);
			jr.put("authKey", authKey);

			StringEntity s = new StringEntity(jr.toString());
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(s);

			httpResponse = client.execute(httppost);
		} catch (ClientProtocolException e) {
			pr.success = "N";
			pr.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return pr;
		} catch (ConnectTimeoutException e) {
			pr.success = "N";
			pr.message = "\u9023\u7dda\u903e\u6642\n\u8acb\u6aa2\u67e5\u7db2\u8def\u8a2d\u5b9a\u6216\u7a0d\u5f8c\u518d\u8a66";
			return pr;
		} catch (Exception e) {
			pr.success = "N";
			pr.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return pr;
		}

		String xml = "";
		try {
			xml = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			pr.success = "N";
			pr.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return pr;
		} catch (ConnectTimeoutException e) {
			pr.success = "N";
			pr.message = "\u9023\u7dda\u903e\u6642\n\u8acb\u6aa2\u67e5\u7db2\u8def\u8a2d\u5b9a\u6216\u7a0d\u5f8c\u518d\u8a66";
			return pr;
		} catch (Exception e) {
			pr.success = "N";
			pr.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return pr;
		}

		try {
			JSONObject jo = new JSONObject(xml);

			if (jo.getString("isSuccess").equals("Y")) {
				String rl = jo.getString("resultList");
				JSONArray jaResultList = new JSONArray(rl);
				JSONObject joResultList = jaResultList.getJSONObject(0);

				pr.success = "Y";
				pr.bankNo = joResultList.getString("bankNo");
				// The name is read from the key "bankNa"; that spelling must match the server's
				// reply or parsing fails as a whole.
				pr.bankName = joResultList.getString("bankNa");
				// bankFee is kept as the server's string and not converted to a number here.
				pr.bankFee = joResultList.getString("bankFee");
				pr.message = "";
			} else {
				pr.success = "N";
				pr.message = jo.getString("message");
			}
		} catch (Exception e) {
			pr.success = "N";
			pr.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
		}

		return pr;
	}

	/**
	 * Confirms an authentication with the certifyCode, taking the same memberId and eqptNo fields
	 * that authenticate extracts. The reply carries no result list; only isSuccess and, on
	 * failure, message are read.
	 */
	public Credential completeAuthenticate(String hospitalUrl, String memberId, String eqptNo, String certifyCode,
			String language, String flag) {
		Credential c = new Credential();
		errorCode = "";
		errorMessage = "";

		String serviceUrl = getServiceUrl(hospitalUrl) + "/CompleteAuthenticate";

		String hid = hospitalId;
		// Hash order is hospital ID, memberId, eqptNo, certifyCode, language; flag is excluded.
		String authKey = Md5Hasher.hashWithSalt(hid + memberId + eqptNo + certifyCode + language);

		HttpClient client;
		if (serviceUrl.trim().substring(0, 5).equalsIgnoreCase("https")) {
			client = createHttpClient();
		} else {
			client = new DefaultHttpClient();
		}

		HttpResponse httpResponse;
		JSONObject jr = new JSONObject();
		try {
			HttpPost httppost = new HttpPost(serviceUrl);
			jr.put("hospitalID", hid);
			jr.put("memberID", memberId);
			jr.put("eqptNo", eqptNo);
			jr.put("certifyCode", certifyCode);
			jr.put("language", language);
			jr.put("flag", flag);
			jr.put("authKey", authKey);
			StringEntity s = new StringEntity(jr.toString());
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

			httppost.setEntity(s);

			httpResponse = client.execute(httppost);
		} catch (ClientProtocolException e) {
			c.success = "N";
			c.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return c;
		} catch (ConnectTimeoutException e) {
			c.success = "N";
			c.message = "\u9023\u7dda\u903e\u6642\n\u8acb\u6aa2\u67e5\u7db2\u8def\u8a2d\u5b9a\u6216\u7a0d\u5f8c\u518d\u8a66";
			return c;
		} catch (Exception e) {
			c.success = "N";
			c.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return c;
		}

		String xml = "";
		try {
			xml = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			c.success = "N";
			c.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return c;
		} catch (ConnectTimeoutException e) {
			c.success = "N";
			c.message = "\u9023\u7dda\u903e\u6642\n\u8acb\u6aa2\u67e5\u7db2\u8def\u8a2d\u5b9a\u6216\u7a0d\u5f8c\u518d\u8a66";
			return c;
		} catch (Exception e) {
			c.success = "N";
			c.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
			return c;
		}

		try {
			JSONObject jo = new JSONObject(xml);

			if (jo.getString("isSuccess").equals("Y")) {
				c.success = "Y";
				c.message = "";
			} else {
				c.success = "N";
				c.message = jo.getString("message");
			}
		} catch (Exception e) {
			c.success = "N";
			c.message = "\u8207\u4f3a\u670d\u5668\u9023\u7dda\u767c\u751f\u932f\u8aa4\n\u8acb\u6aa2\u67e5\u662f\u5426\u70ba\u6700\u65b0\u7248\u672c\u6216\u7a0d\u5019\u518d\u8a66";
		}

		return c;
	}

	/**
	 * Returns the banks as code/name pairs. On every failure path the empty array from below is
	 * returned, so callers must check errorCode to tell an error from a list with no banks.
	 */
	public NameValue[] getBankList(String hospitalUrl, String language, String flag) {
		errorCode = "";
		errorMessage = "";
		NameValue[] bankList = new NameValue[0];

		String serviceUrl = getServiceUrl(hospitalUrl) + "/GetBankList";

		String hid = hospitalId;
		String authKey = Md5Hasher.hashWithSalt(hid + language);

		HttpClient client;
		if (serviceUrl.trim().substring(0, 5).equalsIgnoreCase("https")) {
			client = createHttpClient();
		} else {
			client = new DefaultHttpClient();
		}

		HttpResponse httpResponse;
		JSONObject jr = new JSONObject();

		try {
			HttpPost httppost = new HttpPost(serviceUrl);
			jr.put("hospitalID", hid);
			jr.put("language", language);
			jr.put("authKey", authKey);
			jr.put("flag", flag);

			StringEntity s = new StringEntity(jr.toString());
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(s);

			httpResponse = client.execute(httppost);
		} catch (ClientProtocolException e) {
			// Err02 here leaves errorMessage empty; only the timeout and parse paths fill it.
			errorCode = "Err02";
			return bankList;
		} catch (ConnectTimeoutException e) {
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
			return bankList;
		} catch (Exception e) {
			errorCode = "Err02";
			return bankList;
		}

		String xml = "";
		try {
			xml = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			errorCode = "Err02";
			return bankList;
		} catch (ConnectTimeoutException e) {
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
			return bankList;
		} catch (Exception e) {
			errorCode = "Err02";
			return bankList;
		}

		try {
			// The nested result is returned as an escaped JSON string; unescape it before parsing.
			xml = xml.replace("\\", "");
			// For example, "{\"a\":\"1\"}" first loses its backslashes to become "{"a":"1"}", and
			// these two replacements strip the outer quotes to leave {"a":"1"}. Any backslash, "{
			// or }" inside a real value is altered the same way.
			xml = xml.replace("\"{", "{");
			xml = xml.replace("}\"", "}");

			JSONObject jo = new JSONObject(xml);

			if (jo.getString("isSuccess").equals("Y")) {
				String rl = jo.getString("resultList");

				JSONArray jaResultList = new JSONArray(rl);

				// Sized from the array, and each slot is filled in order; a record missing bankNo
				// or bankName throws midway and the partly filled array is returned with errorCode
				// Err02.
				bankList = new NameValue[jaResultList.length()];

				for (int i = 0; i < jaResultList.length(); i++) {
					JSONObject joResultList = jaResultList.getJSONObject(i);
					NameValue nv = new NameValue();
					nv.code = joResultList.getString("bankNo");
					nv.name = joResultList.getString("bankName");
					bankList[i] = nv;
				}
			} else {
				// Err06 marks a reply the server itself rejected, carrying its message, as
				// distinct from Err02.
				errorCode = "Err06";
				errorMessage = jo.getString("message");
			}
		} catch (Exception e) {
			errorCode = "Err02";
			errorMessage = "System Error\n" + e.toString();
		}

		return bankList;
	}

	/**
	 * Looks up payable fee records for a patient, filtered by the given identifiers and payStatus.
	 * The hash covers hospital ID, idNum, birthday, barcodeNo, transNo, payStatus and language, in
	 * that order; idType and flag are sent but not hashed.
	 */
	public FeeRecord[] getPayInfo(String hospitalUrl, String idNum, String idType, String birthday, String barcodeNo,
			String transNo, String payStatus, String language, String flag) {
		errorCode = "";
		errorMessage = "";
		FeeRecord[] feeList = new FeeRecord[0];

		String serviceUrl = getServiceUrl(hospitalUrl) + "/GetPayInfo3";

		String hid = hospitalId;
		String authKey = Md5Hasher
				.hashWithSalt(hid + idNum + birthday + barcodeNo + transNo + payStatus + language);

		HttpClient client;
		if (serviceUrl.trim().substring(0, 5).equalsIgnoreCase("https")) {
			client = createHttpClient();
		} else {
			client = new DefaultHttpClient();
		}

		HttpResponse httpResponse;
		JSONObject jr = new JSONObject();

		try {
			HttpPost httppost = new HttpPost(serviceUrl);
			jr.put("hospitalID", hid);
			jr.put("idNum", idNum);
			jr.put("idType", idType);
			jr.put("birthday", birthday);
			jr.put("barcodeNo", barcodeNo);
			jr.put("transNo", transNo);
			jr.put("payStatus", payStatus);
			jr.put("language", language);
			jr.put("authKey", authKey);
			jr.put("flag", flag);

			// Logs the endpoint address only; the request body is not logged.
			Log.d("getpayinfo ", serviceUrl);

			StringEntity s = new StringEntity(jr.toString());
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(s);

			httpResponse = client.execute(httppost);
		} catch (ClientProtocolException e) {
			errorCode = "Err02";
			return feeList;
		} catch (ConnectTimeoutException e) {
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
			return feeList;
		} catch (Exception e) {
			errorCode = "Err02";
			return feeList;
		}

		String xml = "";
		try {
			xml = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			errorCode = "Err02";
			return feeList;
		} catch (ConnectTimeoutException e) {
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
			return feeList;
		} catch (Exception e) {
			errorCode = "Err02";
			return feeList;
		}

		try {
			// The nested result is returned as an escaped JSON string; unescape it before parsing.
			xml = xml.replace("\\", "");
			xml = xml.replace("\"{", "{");
			xml = xml.replace("}\"", "}");


			JSONObject jo = new JSONObject(xml);

			// Logs the whole parsed reply at debug level after unescaping.
			Log.d("respones", jo.toString());

			if (jo.getString("isSuccess").equals("Y")) {
				String rl = jo.getString("resultList");

				JSONArray jaResultList = new JSONArray(rl);

				feeList = new FeeRecord[jaResultList.length()];

				// Every key read below is required: getString throws on any missing key, leaving
				// feeList partly filled and errorCode set to Err02.
				for (int i = 0; i < jaResultList.length(); i++) {
					JSONObject joResultList = jaResultList.getJSONObject(i);
					FeeRecord fr = new FeeRecord();
					fr.clinicNo = joResultList.getString("clinicNo");
					fr.opdDate = joResultList.getString("opdDate");
					fr.opdTimeName = joResultList.getString("opdTimeName");
					fr.deptName = joResultList.getString("deptName");
					fr.doctorName = joResultList.getString("doctorName");
					fr.payAmt = joResultList.getString("payAmt");
					fr.chartNo = joResultList.getString("chartNo");
					fr.patientName = joResultList.getString("patientName");
					fr.idNum = joResultList.getString("idNum");
					fr.birthday = joResultList.getString("birthday");
					fr.lockYn = joResultList.getString("lockYN");
					fr.abnormalFlag = joResultList.getString("lockYN");
					fr.receiveMedicineNo = joResultList.getString("receiveMedicineNo");
					fr.feesDate = joResultList.getString("feesDate");
					// The keys are used exactly as the server spells them, including "feeeDate"
					// and, two lines down, "lockDecription".
					fr.feeeDate = joResultList.getString("feeeDate");
					fr.lockDescription = joResultList.getString("lockDecription");
					fr.transNo = joResultList.getString("transNo");
					fr.transTime = joResultList.getString("transTime");
					fr.specialFlag = joResultList.getString("specialFlag");
					feeList[i] = fr;
				}
			} else {
				errorCode = "Err06";
				errorMessage = jo.getString("message");
			}
		} catch (Exception e) {
			errorCode = "Err02";
			errorMessage = "System Error\n" + e.toString();
		}

		return feeList;
	}

	/**
	 * Submits a payment and returns one PayResult per server result entry. Unlike the other array
	 * methods it returns null, not an empty array, on request and read failures, so callers must
	 * null-check before reading the result.
	 */
	public PayResult[] submitPayment(String hospitalUrl, String paySource, String payList, String bankFee,
			String totalAmt, String payMedia, String phoneNum, String idNum, String birthday, String outBank,
			String outAccountNo, String language, String flag) {
		errorCode = "";
		errorMessage = "";
		PayResult[] responList = null;

		String serviceUrl = getServiceUrl(hospitalUrl) + "/Payment2";

		String hid = hospitalId;
		// The hash covers hospital ID, paySource, payList, bankFee, totalAmt, payMedia, idNum,
		// outBank, outAccountNo and language, in that order; birthday and flag are sent but not
		// hashed.
		String authKey = Md5Hasher.hashWithSalt(hid + paySource + payList + bankFee + totalAmt + payMedia + idNum + outBank + outAccountNo + language);
				   
		// Parameters travel in the query string of a GET; each value except hospitalID and authKey
		// passes through Uri.encode, which percent-encodes reserved characters, so a space in
		// payList becomes %20.
		String fullUrl = serviceUrl + "?" + "hospitalID=" + hid;
		fullUrl += "&paySource=" + Uri.encode(paySource);
		fullUrl += "&payList=" + Uri.encode(payList);
		fullUrl += "&bankFee=" + Uri.encode(bankFee);
		fullUrl += "&totalAmt=" + Uri.encode(totalAmt);
		fullUrl += "&payMedia=" + Uri.encode(payMedia);
		fullUrl += "&phoneNum=";
		fullUrl += "&idNum=" + Uri.encode(idNum);
		fullUrl += "&birthday=" + Uri.encode(birthday);
		fullUrl += "&outBank=" + Uri.encode(outBank);
		fullUrl += "&outAccountNo=" + Uri.encode(outAccountNo);
		fullUrl += "&language=" + Uri.encode(language);
		fullUrl += "&authKey=" + authKey;
		fullUrl += "&flag=" + Uri.encode(flag);
		
		// Logs only the base address, so the query string with account and identity fields does
		// not reach the log.
		Log.d("payment url", serviceUrl);
		
		HttpClient client;
		// Same five-character precondition as the other methods, applied to the full URL.
		if (fullUrl.trim().substring(0, 5).equalsIgnoreCase("https")) {
			client = createHttpClient();
		} else {
			client = new DefaultHttpClient();
		}

		HttpGet httpget = new HttpGet(fullUrl);
		HttpResponse httpResponse = null;

		try {
			httpResponse = client.execute(httpget);
			
		} catch (ClientProtocolException e) {
			errorCode = "Err02";
			return responList;
		} catch (ConnectTimeoutException e) {
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
			return responList;
		} catch (Exception e) {
			errorCode = "Err02";
			return responList;
		}

		String xml = "";
		try {
			xml = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			errorCode = "Err02";
			return responList;
		} catch (ConnectTimeoutException e) {
			// An empty body is left to the parsing below, which then reports Err02.
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
		} catch (Exception e) {
			errorCode = "Err02";
			return responList;
		}

		JSONObject jo = null;
		try {
			jo = new JSONObject(xml);

			// On success every PayResult gets success "Y" and the same top-level message; message
			// must be present even on success, or parsing fails and errorCode becomes Err02.
			if (jo.getString("isSuccess").equals("Y")) {
				String rl = jo.getString("resultList");

				JSONArray jaResultList = new JSONArray(rl);

				responList = new PayResult[jaResultList.length()];

				for (int i = 0; i < jaResultList.length(); i++) {
					JSONObject joResultList = jaResultList.getJSONObject(i);
					PayResult pr = new PayResult();
					pr.success = "Y";
					pr.message = jo.getString("message");
					pr.bankRc = joResultList.getString("bankRc");
					pr.bankMsg = joResultList.getString("bankMsg");
					pr.transNo = joResultList.getString("transNo");
					pr.payStat = joResultList.getString("payStat");
					pr.receiveMedicineNo = joResultList.getString("receiveMedicineNo");
					pr.transDate = joResultList.getString("transDate");
					pr.transTime = joResultList.getString("transTime");
					pr.transFee = joResultList.getString("transFee");
					responList[i] = pr;
				}
			} else {
				// A server rejection comes back as a one-element array with success "N", while
				// errorCode stays empty, so callers must inspect the element as well as errorCode.
				responList = new PayResult[1];
				PayResult pr = new PayResult();
				pr.success = "N";
				pr.message = jo.getString("message");
				responList[0] = pr;
			}
		} catch (Exception e) {
			// Returns null when parsing failed before the result array was created.
			errorCode = "Err02";
		}

		return responList;
	}

	/**
	 * Fetches receipt records for a clinicNo and payStatus, each with its own list of account
	 * lines. The hash covers hospital ID, clinicNo, payStatus and language; flag is not hashed.
	 */
	public OpdRecord[] getReceiptList(String hospitalUrl, String clinicNo, String payStatus, String language, String flag) {
		errorCode = "";
		errorMessage = "";
		OpdRecord[] receiptList = new OpdRecord[0];

		String serviceUrl = getServiceUrl(hospitalUrl) + "/GetReceiptList2";

		String hid = hospitalId;
		String authKey = Md5Hasher.hashWithSalt(hid + clinicNo + payStatus + language);

		HttpClient client;
		if (serviceUrl.trim().substring(0, 5).equalsIgnoreCase("https")) {
			client = createHttpClient();
		} else {
			client = new DefaultHttpClient();
		}

		HttpResponse httpResponse;
		JSONObject jr = new JSONObject();

		try {
			HttpPost httppost = new HttpPost(serviceUrl);
			jr.put("hospitalID", hid);
			jr.put("clinicNo", clinicNo);
			jr.put("payStatus", payStatus);
			jr.put("language", language);
			jr.put("authKey", authKey);
			jr.put("flag", flag);

			StringEntity s = new StringEntity(jr.toString());
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(s);

			httpResponse = client.execute(httppost);
		} catch (ClientProtocolException e) {
			errorCode = "Err02";
			return receiptList;
		} catch (ConnectTimeoutException e) {
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
			return receiptList;
		} catch (Exception e) {
			errorCode = "Err02";
			return receiptList;
		}

		String xml = "";
		try {
			xml = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			errorCode = "Err02";
			return receiptList;
		} catch (ConnectTimeoutException e) {
			errorCode = "Err03";
			errorMessage = "System Error\n" + e.toString();
			return receiptList;
		} catch (Exception e) {
			errorCode = "Err02";
			return receiptList;
		}

		try {
			// The nested result is returned as an escaped JSON string; unescape it before parsing.
			xml = xml.replace("\\", "");
			xml = xml.replace("\"{", "{");
			xml = xml.replace("}\"", "}");

			JSONObject jo = new JSONObject(xml);

			if (jo.getString("isSuccess").equals("Y")) {
				String rl = jo.getString("resultList");

				JSONArray jaResultList = new JSONArray(rl);

				// One OpdRecord per result entry; the outer array is created before the loop, so a
				// failure midway returns it with later slots still null.
				receiptList = new OpdRecord[jaResultList.length()];

				for (int i = 0; i < jaResultList.length(); i++) {
					JSONObject joResultList = jaResultList.getJSONObject(i);
					OpdRecord opdRecord = new OpdRecord();
					opdRecord.opdDate = joResultList.getString("opdDate");
					opdRecord.opdTimeName = joResultList.getString("opdTimeName");
					opdRecord.deptName = joResultList.getString("deptName");
					opdRecord.doctorName = joResultList.getString("doctorName");

					// AccountList is read as text and parsed as its own array after the unescaping
					// above, so an escaped nested list becomes plain JSON here.
					JSONArray jaAccountList = new JSONArray(joResultList.getString("AccountList"));
					SimpleRecord[] accountList = new SimpleRecord[jaAccountList.length()];

					for (int j = 0; j < jaAccountList.length(); j++) {
						JSONObject joAccount = jaAccountList.getJSONObject(j);
						SimpleRecord account = new SimpleRecord();
						// These keys use the server's capitalised spelling, unlike the top-level
						// keys.
						account.category = joAccount.getString("Category");
						account.nhPay = joAccount.getString("NHIInsuranceAmt");
						account.patientPay = joAccount.getString("PatientOwnAmt");
						accountList[j] = account;
					}

					opdRecord.accounts = accountList;
					opdRecord.payAmt = joResultList.getString("payAmt");
					opdRecord.idNum = joResultList.getString("idNum");
					opdRecord.idNumHidden = joResultList.getString("idNum_hidden");
					opdRecord.chartNo = joResultList.getString("chartNo");
					opdRecord.patientName = joResultList.getString("patientName");
					opdRecord.insuranceInfo = joResultList.getString("insuranceInfo");
					opdRecord.patientClass = joResultList.getString("patientClass");
					opdRecord.clinicNo = joResultList.getString("clinicNo");
					opdRecord.receiptNo = joResultList.getString("receiptNo");
					opdRecord.birthday = joResultList.getString("birthday");
					opdRecord.sex = joResultList.getString("sex");
					opdRecord.transNo = joResultList.getString("transNo");
					opdRecord.transTime = joResultList.getString("transTime");
					opdRecord.voucherNo = joResultList.getString("voucherNo");

					receiptList[i] = opdRecord;
				}
			} else {
				// Server rejections here are reported as ErrUser, not the Err06 used by
				// getBankList and getPayInfo, so callers checking for Err06 will not match this
				// method.
				errorCode = "ErrUser";
				errorMessage = jo.getString("message");
			}
		} catch (Exception e) {
			// Any parse failure after the array was created returns it partly filled; errorMessage
			// holds the exception text.
			errorCode = "Err02";
			errorMessage = "System Error\n" + e.toString();
		}

		return receiptList;
	}
}
