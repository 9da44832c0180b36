package com.qd.qdcode.payment;

import com.alibaba.fastjson.JSONObject;
import com.cylalix.smartpos.service.P30Fixture;
import com.cylalix.smartpos.service.PosServiceHost;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.qdcode.acquirer.Acquirer;
import com.qd.qdcode.acquirer.AcquirerServer;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.payment.socket.SocketUtil;
import com.qd.qdcode.utils.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import static com.qd.qdcode.payment.GlobeBillChannelTest.CARD;
import static org.junit.Assert.assertEquals;

/** GlobeBill sign-in and sale with the P30 device block: its secure element loads the keys and MACs. */
@RunWith(RobolectricTestRunner.class)
public class GlobeBillOnP30Test {
    Acquirer acquirer;
    AcquirerServer server;

    @Before
    public void setUp() throws Exception {
        ResourceUtil.init(RuntimeEnvironment.getApplication());
        ShadowSystemProperties.override("ro.config.ty_model", "P30");
        PosServiceHost.get().secureElement().setSerialNumber("P30A000012345678");
        P30Fixture.factoryKeys();
        IDeviceBlock device = DeviceFactory.getInstance().createDevice("1106");
        device.init(RuntimeEnvironment.getApplication());
        acquirer = new Acquirer();
        acquirer.setTransportKey(Acquirer.unhex(P30Fixture.TK));
        acquirer.addTerminal(GlobeBillChannelTest.SN, GlobeBillChannelTest.TID, GlobeBillChannelTest.MID, "测试商户");
        acquirer.addCard(CARD, 100000);
        server = new AcquirerServer(acquirer, 0).start();
        SocketUtil.getInstance().init("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void saleMacedByTheTerminal() throws Exception {
        GlobeBillChannelTest.signIn(DeviceFactory.getInstance().getDeviceBlock());
        JSONObject sale = GlobeBillChannelTest.pay(GlobeBillChannelTest.cardOrder(1, "1500"));
        assertEquals(12, sale.getString("RETRIEVAL_REFERENCE_NO_37").length());
        assertEquals(Long.valueOf(98500), acquirer.getBalance(CARD));
        assertEquals(GlobeBillChannelTest.TID, AppUtil.getTerminalNo());
    }
}
