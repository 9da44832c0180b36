/*
 * Sends one getTN trade call through IntfTradeService with GM "0" and with GM "1", and checks that
 * the trade packer refuses an unsigned reply. setUp installs a gateway handler that answers "TN-"
 * plus the request's deviceSn, so "TN-SN1" shows the params survived the trip both ways.
 * getTransNo builds a new service per call and gives it a random CERTID_DATASIGN.
 */
package privador.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gateway.GatewayServer;
import com.qd.common.commonutils.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import privador.sdk.api.key.KeyPair;
import privador.sdk.api.msg.IntfTradeMsg;
import privador.sdk.api.msg.factory.IntfTradeMsgFactory;
import privador.sdk.api.msg.packer.IntfTradeMsgPacker;
import privador.sdk.api.security.SM2Util;

/** IntfTradeService (as TradeHttpUtil drives it) against the stand-in's /api/trade.do. */
@RunWith(RobolectricTestRunner.class)
public class IntfTradeServiceTest {

    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        ResourceUtil.init(RuntimeEnvironment.getApplication());
        gateway = new GatewayServer(0).start();
        gateway.setTradeHandler(request -> {
            // The request arrives as a map whose IntfTradeParams entry holds the params; the cast
            // is unchecked. A request without deviceSn would yield "TN-null".
            Map<String, Object> params = (Map<String, Object>) request.get("IntfTradeParams");
            Map<String, Object> reply = new HashMap<>();
            reply.put("transNo", "TN-" + params.get("deviceSn"));
            return reply;
        });
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private IntfTradeMsg getTransNo(String gm) {
        IntfTradeService service = new IntfTradeService();
        // Trade calls use the bare base URL, with no "api" suffix.
        service.setRequestUrl(gateway.getBaseUrl());
        service.setGm(gm);
        IntfTradeMsg msg = IntfTradeMsgFactory.getRequestMsg();
        msg.setIntfMethod("getTN");
        msg.setIntfService("interface-trade.intfApiTrade");
        msg.getParams().setString("deviceSn", "SN1");
        // A fresh random certificate id means the call shares no id with any earlier call.
        msg.getQDMsg().getHead().setString("CERTID_DATASIGN", UUID.randomUUID().toString());
        return service.request(msg);
    }

    @Test
    public void rsaTripleDesTradeRoundTrip() {
        IntfTradeMsg reply = getTransNo("0");
        assertEquals("000000", reply.getError().getCode());
        assertEquals("TN-SN1", reply.getParams().getString("transNo"));
    }

    @Test
    public void gmTradeRoundTrip() {
        IntfTradeMsg reply = getTransNo("1");
        assertEquals("000000", reply.getError().getCode());
        assertEquals("TN-SN1", reply.getParams().getString("transNo"));
    }

    @Test
    public void unsignedSuccessReplyIsRejected() throws Exception {
        KeyPair client = SM2Util.generateGMKeyPair();
        // Unlike the business factory, getResponseMsg takes no request here, and pack and unpack
        // take the GM flag "1" as the last argument.
        IntfTradeMsg reply = IntfTradeMsgFactory.getResponseMsg();
        reply.getParams().setString("transNo", "TN-FORGED");
        // A null signing key packs the forged success reply unsigned. unpack must return null
        // rather than hand back "TN-FORGED".
        String unsigned = IntfTradeMsgPacker.pack(reply, null, client.getPublicKey(), false, true, true, "1");
        assertNull(IntfTradeMsgPacker.unpack(unsigned, client.getPrivateKey(), SM2Util.generateGMKeyPair().getPublicKey(), "1"));
    }
}
