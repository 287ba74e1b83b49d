// Stand-in for the payment service behind the pay buttons (Alipay / WeChat / UnionPay), which can't
// be had: no billing is rebuilt, so every payment answers "not paid". Only a test's own call to
// setPaid(true) makes it answer "paid".
package pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class PayService {

	/** The answer of a payment, given on the main thread. */
	public interface Callback {
		void onResult(boolean paid);
	}

	private static volatile boolean paid = false;

	private PayService() {
	}

	/** For tests only: what the following payments answer. */
	public static void setPaid(boolean answer) {
		paid = answer;
	}

	/** What payments answer now; the backend replacement marks an order paid only when it is true. */
	public static boolean isPaid() {
		return paid;
	}

	/** Asks to pay order orderId by payType; answers unpaid unless a test has set it otherwise. */
	public static void pay(Activity activity, String orderId, String payType, final Callback callback) {
		final boolean answer = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(answer);
			}
		});
	}
}
