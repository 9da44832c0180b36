package com.qd.emalls_retail.activity;

import android.app.Dialog;

import com.qd.emalls_retail.AppTestSupport;
import com.qd.emalls_retail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingPageActivityTest {

    @After
    public void restartGateway() throws Exception {
        AppTestSupport.gateway();
    }

    /** No gateway: the version check fails with the network error; retry checks again, exit leaves. */
    @Test
    public void startWithoutGatewayOffersRetryAndExit() throws Exception {
        AppTestSupport.stopGateway();
        ActivityController<LoadingPageActivity> controller = Robolectric.buildActivity(LoadingPageActivity.class).setup();

        Dialog failure = AppTestSupport.awaitDialog(null);
        // the SDK's key exchange cannot reach the gateway: 000201 with the net_error text
        assertEquals(controller.get().getString(R.string.net_error) + "(000201)", AppTestSupport.message(failure));

        AppTestSupport.click(failure, android.R.id.button1);   // 重试
        Dialog again = AppTestSupport.awaitDialog(failure);
        assertEquals(AppTestSupport.message(failure), AppTestSupport.message(again));

        AppTestSupport.click(again, android.R.id.button2);     // 退出
        assertTrue(controller.get().isFinishing());
    }
}
