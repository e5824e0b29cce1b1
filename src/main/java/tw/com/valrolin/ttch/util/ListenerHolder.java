/*
 * Holds one Listener and forwards a PaymentResult with its request code to it. setListener must be
 * called before notifyListener, or the forward call fails on null.
 */
package tw.com.valrolin.ttch.util;

import tw.com.valrolin.cidtpayment.a.PaymentResult;

public class ListenerHolder {

	public static interface Listener {
		void onResult(PaymentResult result, int requestCode);
	}
	private Listener listener;
	
	public void notifyListener(PaymentResult result, int requestCode) {
		listener.onResult(result, requestCode);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
}
