/*
 * Runs IntfBusiService with GM "1" against a GatewayServer started fresh for each test and stopped
 * after it. setUp registers one account and points the service at the gateway's "api" URL.
 * request() builds each message and stamps it with this instance's certId. The tests cover a
 * packed login, the plain path, a key exchange after the sessions expire, replies whose signature
 * does not check, an unknown method, and a gateway that cannot be reached. They assert the code
 * and text the service hands back.
 */
package privador.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.gateway.GatewayServer;
import com.qd.common.commonutils.ResourceUtil;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import privador.sdk.api.codec.Base64Utils;
import privador.sdk.api.key.KeyPair;
import privador.sdk.api.msg.IntfBusiMsg;
import privador.sdk.api.msg.convertor.IntfBusiMsgJson;
import privador.sdk.api.msg.factory.IntfBusiMsgFactory;
import privador.sdk.api.msg.packer.IntfBusiMsgPacker;
import privador.sdk.api.security.SM2Util;

/** IntfBusiService against the gateway stand-in on loopback, as HttpUtil drives it (GM "1"). */
@RunWith(RobolectricTestRunner.class)
public class IntfBusiServiceTest {

    private GatewayServer gateway;
    private IntfBusiService service;
    /**
     * JUnit creates a new instance for each test method, so each test uses its own certificate id;
     * test 100 finds the stored key under this id through CertManager.
     */
    private final String certId = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        ResourceUtil.init(RuntimeEnvironment.getApplication());
        // Port 0 is passed, so later steps take the address from getBaseUrl instead of a fixed
        // port.
        gateway = new GatewayServer(0).start();
        gateway.addUser("13800000001", "pass1234");
        service = new IntfBusiService();
        // Business calls go to the base URL plus "api". The trade test posts to the bare base URL.
        service.setRequestUrl(gateway.getBaseUrl() + "api");
        service.setGm("1");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * keyValues alternates key and value, so ("pageNo", "1") sets pageNo to "1". An odd count
     * throws ArrayIndexOutOfBoundsException on keyValues[i + 1].
     */
    private IntfBusiMsg request(String method, String... keyValues) {
        IntfBusiMsg msg = IntfBusiMsgFactory.getRequestMsg();
        msg.setIntfMethod(method);
        for (int i = 0; i < keyValues.length; i += 2) {
            msg.getParams().setString(keyValues[i], keyValues[i + 1]);
        }
        msg.getQDMsg().getHead().setString("CERTID_DATASIGN", certId);
        return msg;
    }

    private IntfBusiMsg login(String password) {
        return service.request(request("login", "username", "13800000001", "password", password, "applicationType", "4"));
    }

    @Test
    public void packedLoginReturnsTokenAndUserOrServerText() {
        IntfBusiMsg reply = login("pass1234");
        assertEquals("000000", reply.getError().getCode());
        assertNotNull(reply.getParams().getString("appUserToken"));
        // The reply is serialised to JSON so the test can walk the nested userInfo.mchUser object.
        // The params accessor is only used for flat strings here.
        JSONObject params = JSONObject.parseObject(IntfBusiMsgJson.toJSONString(reply))
                .getJSONObject("IntfBusi").getJSONObject("IntfBusiParams");
        assertEquals("U000001", params.getJSONObject("userInfo").getJSONObject("mchUser").getString("userId"));

        // The same service and session are used again. A wrong password must come back with the
        // gateway's own code and text unchanged.
        IntfBusiMsg wrong = login("nope");
        assertEquals(GatewayServer.CODE_LOGIN_FAIL, wrong.getError().getCode());
        assertEquals("用户名或密码错误", wrong.getError().getDesc());
    }

    @Test
    public void plainPathVersionCheck() {
        // With encryption off, the request goes unpacked. The reply's signature must still equal
        // the gateway's app MD5.
        service.isEncryption = false;
        IntfBusiMsg reply = service.request(request("clientVersion", "appId", "10001", "os", "00", "version", "21"));
        assertEquals("000000", reply.getError().getCode());
        assertEquals("21", reply.getParams().getString("version"));
        assertEquals(gateway.getAppMd5(), reply.getParams().getString("signature"));
    }

    @Test
    public void expiredKeyIsExchangedAgainAndResent() {
        assertEquals("000000", service.request(request("sendSms", "mobilePhone", "13800000002", "codeType", "0")).getError().getCode());
        // This invalidates the key agreed on the first call. The second call passes only if the
        // service exchanges a key again and resends.
        gateway.expireSessions();
        IntfBusiMsg reply = service.request(request("sendSms", "mobilePhone", "13800000002", "codeType", "0"));
        assertEquals("000000", reply.getError().getCode());
    }

    @Test
    public void replyNotSignedByExchangedKeyIsRejected() throws Exception {
        assertEquals("000000", login("pass1234").getError().getCode());
        // This swaps the stored server public key for an unrelated one. The next reply then fails
        // its signature check, and the service reports 000106.
        CertManager.get(certId).setPublicKey(SM2Util.generateGMKeyPair().getPublicKey());
        assertEquals("000106", login("pass1234").getError().getCode());
    }

    @Test
    public void unsignedSuccessReplyIsRejected() throws Exception {
        KeyPair client = SM2Util.generateGMKeyPair();
        IntfBusiMsg reply = IntfBusiMsgFactory.getResponseMsg(request("login"));
        reply.getQDMsg().getHead().setString("GM", "1");
        // The signing key is null, so the reply is packed unsigned yet encrypted to the client.
        // unpack must return null even though it decrypts with the matching private key.
        String unsigned = IntfBusiMsgPacker.pack(reply, null, client.getPublicKey(), false, true, true);
        assertNull(IntfBusiMsgPacker.unpack(unsigned, client.getPrivateKey(), SM2Util.generateGMKeyPair().getPublicKey()));
    }

    @Test
    public void unknownPageMethodGivesServerCodeAndText() {
        IntfBusiMsg logged = login("pass1234");
        byte[] token = logged.getParams().getString("appUserToken").getBytes(StandardCharsets.UTF_8);
        // USER_SIGN is the SM3 hash of the token's UTF-8 bytes (SM3 gives 32 bytes),
        // Base64-encoded and sent beside USER_ID. The test expects the unknown-method code rather
        // than a user error.
        SM3Digest sm3 = new SM3Digest();
        sm3.update(token, 0, token.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        IntfBusiMsg page = request("queryGoodsList", "pageNo", "1");
        page.getQDMsg().getHead().setString("USER_ID", "U000001");
        page.getQDMsg().getHead().setString("USER_SIGN", Base64Utils.encodeBase64String(hash));
        IntfBusiMsg reply = service.request(page);
        assertEquals(GatewayServer.CODE_UNKNOWN_METHOD, reply.getError().getCode());
        assertEquals("不支持的接口方法:queryGoodsList", reply.getError().getDesc());
    }

    @Test
    public void unreachableGatewayGivesExchangeCodeWithNetErrorText() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket leaves a local port that nothing listens on.
        // The exchange therefore fails with 000201 and the network-error text.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        service.setRequestUrl("http://127.0.0.1:" + closedPort + "/");
        IntfBusiMsg reply = service.request(request("sendSms", "mobilePhone", "13800000002", "codeType", "0"));
        assertEquals("000201", reply.getError().getCode());
        assertEquals("网络异常，请检查网络连接", reply.getError().getDesc());
    }
}
