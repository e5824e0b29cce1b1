package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.valrolin.ttch.util.DeepLinkReceiver;

/** J17: the small parts the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void testActivityAnswersOkReceiverIsRegisteredPaymentMainActivityShowsItsLayout() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(test.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        assertEquals(TestActivity.class.getName(), shadowOf(test).getResultIntent().getComponent().getClassName());

        Context app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, DeepLinkReceiver.class);
        assertEquals(receiver.getClassName(), app.getPackageManager().getReceiverInfo(receiver, 0).name);
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(new Intent().setComponent(receiver), 0).size());

        Activity payment = Robolectric.buildActivity(tw.com.valrolin.cidtpayment.MainActivity.class).setup().get();
        assertNotNull(payment.findViewById(tw.com.valrolin.cidtpayment.R.id.my_toolbar));
        assertNotNull(payment.findViewById(tw.com.valrolin.cidtpayment.R.id.fragment));
    }
}
