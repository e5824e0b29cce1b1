/*
 * Exercises small components directly rather than through the menu: TestActivity's immediate
 * result, DeepLinkReceiver's manifest entry and the payment module's MainActivity layout. It also
 * covers MyLayoutManager's measuring, both SingleLineTextView classes, ScaledBitmapLoader and
 * ConfirmDialog. Each test builds its own bare activity or component and needs none of AppDriver's
 * servers or device setup.
 */
package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import tw.com.valrolin.cidtpayment.model.ConfirmDialog;
import tw.com.valrolin.cidtpayment.model.ScaledBitmapLoader;

import tw.com.valrolin.ttch.util.DeepLinkReceiver;
import tw.com.valrolin.ttch.util.MyLayoutManager;
import tw.com.valrolin.ttch.util.SingleLineTextView;

/** The small parts the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void testActivityAnswersOkReceiverIsRegisteredPaymentMainActivityShowsItsLayout() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // TestActivity finishes during setup with RESULT_OK and a result intent naming its own
        // class.
        assertTrue(test.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        assertEquals(TestActivity.class.getName(), shadowOf(test).getResultIntent().getComponent().getClassName());

        Context app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, DeepLinkReceiver.class);
        // getReceiverInfo throws NameNotFoundException when the receiver is not declared; the
        // declared Exception lets that fail the test.
        assertEquals(receiver.getClassName(), app.getPackageManager().getReceiverInfo(receiver, 0).name);
        // An explicit component intent must match exactly one registered receiver.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(new Intent().setComponent(receiver), 0).size());

        // Fully qualified names are used because the payment module has its own MainActivity and R
        // class, separate from this package's.
        Activity payment = Robolectric.buildActivity(tw.com.valrolin.cidtpayment.MainActivity.class).setup().get();
        assertNotNull(payment.findViewById(tw.com.valrolin.cidtpayment.R.id.my_toolbar));
        assertNotNull(payment.findViewById(tw.com.valrolin.cidtpayment.R.id.fragment));
    }

    /** The list sizes itself from each item; text that can't fit shrinks no lower than 1px; an unlaid-out photo decodes whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewsMeasureTheirContent() {
        // The plain Activity only supplies a Context for the views built below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        MyLayoutManager layoutManager = new MyLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        // Item heights add up to 10 + 20 + 30 = 60, the height the list is expected to measure to.
        final int[] heights = {10, 20, 30};
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(50, heights[position]));
            }

            @Override
            public int getItemCount() {
                return heights.length;
            }
        });
        // Size 0 with UNSPECIFIED puts no bound on the list, so it can grow to its content.
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        list.measure(any, any);
        list.layout(0, 0, 50, 60);
        // Calls the layout manager's measuring directly with unbounded specs, using a fresh
        // Recycler and State. The assertion then expects the summed item heights.
        layoutManager.onMeasure(list.new Recycler(), new RecyclerView.State(), any, any);
        assertEquals(60, list.getMeasuredHeight());

        // A width of exactly 0 leaves no room at all, so the text is expected to shrink to its 1px
        // floor.
        int none = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
        for (TextView text : new TextView[]{new SingleLineTextView(activity, null),
                new tw.com.valrolin.cidtpayment.model.SingleLineTextView(activity)}) {
            text.setText("王小明 您好，報到成功。");
            text.measure(none, any);
            // Both single-line classes, from this app and from the payment module, must stop at
            // the same 1px size.
            assertEquals(1f, text.getTextSize(), 0f);
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64×48 PNG decoded without any view attached keeps its full width of 64.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(64, new ScaledBitmapLoader().decodeScaled(png.toByteArray()).getWidth());
    }

    /** The confirm dialog: a titled message's cancel runs its action; a later plain message's cancel does not. */
    @Test
    public void confirmDialogCancelRunsOnlyItsOwnAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmDialog dialog = new ConfirmDialog(activity);
        // A one-element array lets the lambda change the count.
        int[] actions = {0};
        dialog.showTitledMessage("", "first", d -> actions[0]++);
        // cancel(), unlike dismiss(), triggers the cancel path, which must run the titled
        // message's action exactly once.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, actions[0]);
        // The same ConfirmDialog is reused. Cancelling the plain message must not rerun the
        // earlier action, so the count stays at 1.
        dialog.showMessage("second");
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, actions[0]);
        // The second cancel still closes the dialog, even though it runs no action.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
