package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.util.Base64;
import android.util.Log;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PinPadHelper {
    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    private final String TAG = getClass().getSimpleName();

    private static PinPadHelper mPinPadHelper;

    private PinPadHelper(DeviceApi deviceApi, TerminalApi terminalApi){
        mDeviceApi = deviceApi;
        mTerminalApi = terminalApi;
    }
    /**
     * Each key group owns KEY_COUNT consecutive key indexes, so group g starts at g*KEY_COUNT.
     */
    public static final int KEY_COUNT = 5;

    /**
     * The arguments of the first call fix the instance; arguments passed on later calls are
     * ignored.
     */
    public static PinPadHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi){
        if(mPinPadHelper == null){
            synchronized (PinPadHelper.class){
                if(mPinPadHelper == null){
                    mPinPadHelper = new PinPadHelper(deviceApi, terminalApi);
                }
            }
        }
        return mPinPadHelper;
    }

    /**
     * 选择密钥组
     * @param index 密钥组下标
     * @return 安全模块指令响应
     */
    public CommandResponseData selectKeyGroup(int index) {
        if(mDeviceApi == null){
            return null;
        }
        CommandResponseData cmdResp = mDeviceApi.selectKeyGroup(index);
        return cmdResp;
    }

    /**
     * 获取当前激活的密钥组
     * @return 密钥组下标，设备不可用时返回 0x6D00
     */
    public int getKeyGroup() {
        if(mDeviceApi == null){
            // 0x6D00 is not a group index. Every caller that derives a key index from it reaches a
            // delegate that also returns null while mDeviceApi is null, so such an index is never
            // sent.
            return 27904;
        }
        int keyGroup = mDeviceApi.getKeyGroup();
        return keyGroup;
    }


    /**
     * 更新当前密钥组的主密钥
     *
     * @param key
     *          密钥的Hex格式
     * @param kcvResult
     *          验证，Hex格式
     */
    public CommandResponseData updateMainKey(String key, String kcvResult) {
        // The current group serves as both the transfer-key group and the main-key group.
        int keyGroupIndex = getKeyGroup();
        return updateMainKey(keyGroupIndex, keyGroupIndex, key, kcvResult);
    }

    public CommandResponseData updateWorkKey(int mkSk, String keyData, String kcv){
        int keyGroupIndex = getKeyGroup();

        // Here mkSk is offset by the group base without the slot remapping encryptData applies.
        // For example, group 2 with mkSk 1 gives 2*5+1 = 11.
        mkSk += keyGroupIndex * PinPadHelper.KEY_COUNT;

        return updateWorkKey(keyGroupIndex, mkSk, keyData, kcv);
    }

    /**
     * 获取安全模块内部生成随机数
     *
     * @return commandResponseData 安全模块指令响应
     */
    public CommandResponseData getRandom(){
        if(mDeviceApi == null){
            return null;
        }
        CommandResponseData cmdResp = mDeviceApi.getRandom();
        return cmdResp;
    }

    /**
     * 使用当前密钥组内保存的密钥加密数据
     * @param mkSk
     *          密钥类型，0 和 1 不支持
     * @param mode
     *          加密模式
     * @param data
     *          需要加密的数据
     * @param iv
     *          可选的初始向量，传入时使用 CBC
     * @return 安全模块指令响应
     */
    public CommandResponseData encryptData(int mkSk, byte[] data, int mode, byte[]... iv){

        // The CBC mode and IV commands are issued before mkSk is checked, so they are already sent
        // when mkSk 0 or 1 is rejected below. Only the first vararg is used as the IV.
        if(iv!=null && iv.length>0){
            setCipherMode(1); // 设置使用 CBC
            setInitVector(iv[0]);
        }

        int keyGroupIndex = 0;

        // mkSk 0 and 1 are refused locally with status 0x6D00, after ECB is restored if an IV was set.
        if((mkSk == 0 || mkSk == 1) && iv!=null && iv.length>0) setCipherMode(0);
        if(mkSk == 0){
            return new CommandResponseData(27904, null);
        }
        if(mkSk == 1){
            return new CommandResponseData(27904, null);
        }
        // Maps mkSk to a slot within the group: 2→1, 3→2, 4→0, 5→3, and any other value, including
        // negatives, →4. Slot 0 is the one calculateMac uses and slot 2 the one getEncPinBlock
        // uses.
        if(mkSk == 2){
            keyGroupIndex = 1;
        }else if(mkSk == 3){
            keyGroupIndex = 2;
        }
        else if(mkSk == 4){
            keyGroupIndex = 0;
        }
        else if(mkSk == 5){
            keyGroupIndex = 3;
        }
        else {
            keyGroupIndex = 4;
        }

        int keyGroup = getKeyGroup();
        // Absolute key index = group * KEY_COUNT + slot. For example, group 3 with mkSk 3 gives
        // 3*5+2 = 17.
        int keyIndex = keyGroup * PinPadHelper.KEY_COUNT + keyGroupIndex;

        // The argument order (int, int, byte[]) selects the chunking overload, not this varargs
        // one. With an IV the device goes back to ECB afterwards.
        CommandResponseData res = encryptData(keyIndex, mode, data);
        if(iv!=null && iv.length>0) setCipherMode(0);
        return res;
    }

    /**
     * 加载传输密钥到当前密钥组
     * @param key 密钥值 hex编码字符串
     * @return 安全模块指令响应
     */
    public CommandResponseData updateTransKey(String key){
        int keyGroup = getKeyGroup();
        return updateTransKey(keyGroup, key);
    }

    /**
     * 设置加解密算法
     * @param algorithm 算法标识
     * @return 安全模块指令响应
     */
    public CommandResponseData setEnAlgorithm(int algorithm){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.setEnAlgorithm(algorithm);
    }

    /**
     * MAC计算，使用当前密钥组的0号密钥
     * @param data              待计算数据
     * @param algorithm         计算方法
     * @param otherParam        初始向量，Hex格式，为空时不设置
     * @return 安全模块指令响应
     */
    public CommandResponseData calculateMac(String data, int algorithm, String otherParam){
        // Slot 0 of the current group. For example, group 1 gives key index 5.
        int keyGroup = getKeyGroup() * KEY_COUNT + 0;

        // The IV is parsed from hex. A null or empty value sends no mode or IV command.
        if(otherParam!=null && otherParam.length()>0){
            byte[] iv = GPMethods.str2bytes(otherParam);
            setCipherMode(1); // 设置使用 CBC
            setInitVector(iv);
        }
        CommandResponseData res = calculateMac(keyGroup, data, algorithm);
        if(otherParam!=null && otherParam.length()>0) setCipherMode(0); // 恢复 ECB
        return res;
    }

    /**
     * 计算联合定义终端号加密数据
     *
     * @param UnionDefinedTerminalSN     银联分配终端号
     * @param scatterFactor               分散因子
     * @return 安全模块指令响应，{@link CommandResponseData}
     */
    public CommandResponseData getEncryptedUnionDefinedTerminalSN(byte[] UnionDefinedTerminalSN,byte[] scatterFactor){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.getEncryptedUnionDefinedTerminalSN(UnionDefinedTerminalSN,scatterFactor);
    }

    /**
     * 生成密钥对
     * @param aliasPrivateKey 密钥对别名
     * @param algorithm 算法标识：0x01-RSA
     * @param keySize 密钥长度: 2048
     */
    public void generateKeyPair(String aliasPrivateKey, int algorithm, int keySize){
        // An unsupported size or algorithm is only logged. An RSA pair of keySize bits is still
        // attempted.
        if(keySize != 2048){
            TYLog.w(TAG, "Unsupport keySize=" + keySize);
        }
        if(algorithm != 1){
            TYLog.e(TAG, "Unsupport algorithm=" + algorithm);
        }


        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(keySize);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            saveKeyPair(aliasPrivateKey, keyPair);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 注入公钥证书
     * @param aliasRootCertificate 证书别名
     * @param aliasPrivateKey 私钥别名
     * @param bufCert 公钥证书
     * @param certFormat 证书格式
     * @return 注入公钥证书的结果
     */
    public boolean injectPublicKeyCertificate(String aliasRootCertificate, String aliasPrivateKey, byte[] bufCert, int certFormat){
        // Stored under alias + ".crt" as text built with ISO-8859-1, one char per byte.
        // getCertificate reads this name back.
        String fileName = aliasRootCertificate + ".crt";
        return mTerminalApi.saveSystemFile(fileName, new String(bufCert, StandardCharsets.ISO_8859_1), false);
    }

    /**
     * 注入私钥
     * @param bufCert 私钥
     * @param keyFormat 私钥格式
     * @return 注入私钥的结果
     */
    public boolean injectPrivateKey(byte[] bufCert, int keyFormat){
        // Every call writes the same file name, replacing the previously injected private key.
        // keyFormat is not used.
        return mTerminalApi.saveSystemFile("client2048.pem", new String(bufCert), false);

    }

    /**
     * 注入根证书
     * @param certType 证书类型
     * @param aliasRootCertificate 根证书别名
     * @param bufCert 根证书
     * @param certFormat 证书格式
     * @return 注入根证书的结果
     */
    public boolean injectRootCertificate(int certType, String aliasRootCertificate,byte[] bufCert, int certFormat){
        String fileName = aliasRootCertificate + ".crt";
        return mTerminalApi.saveSystemFile(fileName, new String(bufCert, StandardCharsets.ISO_8859_1), false);
    }

    /**
     * 获取证书
     * @param certType 证书类型
     * @param alias  证书别名
     * @param certFormat 证书格式
     *
     * @return 证书内容
     */
    public byte[] getCertificate(int certType, String alias, int certFormat){
        return mTerminalApi.loadSystemFile(alias + ".crt").getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * 删除证书
     * @param certType 证书类型
     * @param alias 证书别名
     * @return 删除证书的结果
     */
    public boolean deleteCertificate(int certType, String alias){
        String fileName = alias + ".crt";
        return mTerminalApi.deleteSystemFile(fileName);
    }

    /**
     * 查询证书
     * @param certType 证书类型
     * @return 证书列表
     */
    public String[] queryCertificates(int certType){
        return mTerminalApi.querySystemFile("pem");
    }

    /**
     * 删除密钥对
     * @param aliasPrivateKey 密钥对别名
     * @return 删除密钥对的结果
     */
    public boolean deleteKeyPair(String aliasPrivateKey){
        // True only if both deletes succeed.
        try{
            String filePath = aliasPrivateKey + ".pub";
            boolean pubDeleted = mTerminalApi.deleteSystemFile(filePath);

            filePath = aliasPrivateKey + ".priv";
            boolean privDeleted = mTerminalApi.deleteSystemFile(filePath);
            return pubDeleted && privDeleted;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * RSA加密
     *
     * @param keyType
     *          算法标识
     * @param aliasPrivateKey
     *          密钥名称
     * @param data
     *          明文
     * @return 安全模块返回的数据
     */
    public byte[] encrypt(int keyType, String aliasPrivateKey, byte[] data) {
        if(mDeviceApi == null){
            return null;
        }
        // Command layout: alias length, alias as hex, data length, then the data, all built as one
        // hex string and decoded to bytes.
        String pnString = GPMethods.Int2HexStr(aliasPrivateKey.length(), 2);
        String mcnString = GPMethods.Int2HexStr(data.length, 4);

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(pnString); //密钥名称长度
        stringBuilder.append(GPMethods.str2HexStr(aliasPrivateKey)); //密钥名称
        stringBuilder.append(mcnString);    //明文长度
        stringBuilder.append(GPMethods.bytesToHexString(data));   //明文Plain

        byte[] cmdData = GPMethods.str2bytes(stringBuilder.toString());
        byte[] resultData = mDeviceApi.encrypt(keyType, cmdData);

        return resultData;
    }

    /**
     * RSA解密
     * @param keyType
     * @param aliasPrivateKey
     * @param data
     * @return 解密后的数据，失败返回 null
     */
    public byte[] decrypt(int keyType, String aliasPrivateKey, byte[] data){
        // Decryption uses the key pair stored in files by generateKeyPair, not the security
        // module. keyType is not used.
        KeyPair keyPair = loadKeyPair(aliasPrivateKey);
        if(keyPair == null){
            return null;
        }
        try {
            // With PKCS#1 v1.5 the input must be exactly the modulus length, for example 256 bytes
            // for a 2048-bit key. Any failure returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] output = cipher.doFinal(data);
            TYLog.d(TAG, "decrypt: " + output.length);
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拦截屏幕输入控制
     * @param position
     *          坐标点
     * @param timeout
     *          超时时间
     * @param minPinLen
     *          最小PIN输入长度
     * @param maxPinLen
     *          最大PIN输入长度
     * @return 切换是否成功
     */
    public boolean switchScreenControlToK21(String[] position, int timeout, int minPinLen, int maxPinLen){
        if(mDeviceApi == null){
            return false;
        }
        StringBuilder PostionSB = new StringBuilder();
        // Position strings are joined unchanged and hex-decoded later, so each must already be
        // hex.
        for (int i = 0; i<position.length; i++){
            PostionSB.append(position[i]);
        }

        // timeout, minPinLen and maxPinLen are each cut to their low byte. For example, a timeout
        // of 300 is sent as 0x2C (44).
        PostionSB.append(GPMethods.bytesToHexString(new byte[]{(byte) timeout}));
        PostionSB.append(GPMethods.bytesToHexString(new byte[]{(byte) minPinLen}));
        PostionSB.append(GPMethods.bytesToHexString(new byte[]{(byte) maxPinLen}));

        boolean ret = mDeviceApi.switchScreenControlToK21(GPMethods.str2bytes(PostionSB.toString()));
        return ret;
    }

    /**
     * 使用当前密钥组的PIN密钥加密PIN
     * @param pin
     *          PIN明文
     * @param mode
     *          未使用
     * @param pinFormat
     *          PIN格式
     * @param random
     *          未使用
     * @param pan
     *          卡号
     * @return 安全模块指令响应
     */
    public CommandResponseData getEncPinBlock(String pin, int mode, int pinFormat, String random, String pan){
        // Slot 2 of the current group. The mode and random arguments are not passed on.
        int keyGroup = getKeyGroup() * KEY_COUNT + 2;

        return getEncPinBlock(keyGroup, pin, pan, pinFormat);

    }

    /**
     * 获取PIN输入进度
     * @return 输入状态，设备不可用时返回 null
     */
    public GetSignResponseEntity getSignNum() {
        if(mDeviceApi == null){
            return null;
        }
        GetSignResponseEntity signResponseEntity = new GetSignResponseEntity();
        int buttonID, signCount;
        String VPP_SyncStartTransCancle = "6985";
        String VPP_SyncStartTransTimeout ="8004";
        String spin_msg_asynccancle ="8005";
        String spin_msg_syncsuccess ="9000";
        String msg_asyncstartinputpin ="8900";
        String msg_asyncinputpinoverlength ="8902";
        String msg_asyncinputpin_lassthan6 ="8903";

        byte[] responseBytes = mDeviceApi.getSignNum();

        // A null or empty reply yields an entity with only default fields.
        if (responseBytes == null || responseBytes.length == 0)
        {
            return signResponseEntity;
        }
        String responseString = GPMethods.bytesToHexString(responseBytes);
        Log.e("TAG", "command response: "+responseString);
        // A 4-byte reply holds the count in byte 0, the key code in byte 1 and the status in bytes
        // 2-3 (hex chars 4 to 8). For example, 03 35 89 00 gives count 3, key 0x35, status "8900"
        // and needLoop 1.
        if(responseBytes.length ==4){	//输入过程中，需要返回键号代码、状态代码和当前密码输入次数
            // Java bytes are signed, so key codes above 0x7F come out negative.
            buttonID = responseBytes[1];

            signResponseEntity.setButtonID(buttonID);
            signResponseEntity.setResCode(responseString.substring(4, 8));

            if(responseString.startsWith(spin_msg_syncsuccess, 4))		//操作完成
            {
                Log.d(TAG, "输入完成");
            }
            else if(responseString.startsWith(VPP_SyncStartTransCancle, 4))  //使用条件不满足，还未打开键盘
            {
                Log.d(TAG, "使用条件不满足，还未打开键盘");
            }
            else if(responseString.startsWith(VPP_SyncStartTransTimeout, 4))  //输入超时
            {
                Log.d(TAG, "输入超时");
            }
            else if(responseString.startsWith(spin_msg_asynccancle, 4))//取消
            {
                Log.d(TAG, "取消");
            }
            else//其余状态需继续轮询
            {
                // needLoop is set only for 4-byte replies whose status is none of 9000, 6985, 8004
                // or 8005.
                signResponseEntity.setNeedLoop(1);
                if(responseString.startsWith(msg_asyncstartinputpin, 4))//输入中
                {
                    Log.d(TAG, "输入中");
                }
                else if(responseString.startsWith(msg_asyncinputpinoverlength, 4))	//输入超过最大长度
                {
                    Log.d(TAG, "输入超过最大长度");
                }
                else if(responseString.startsWith(msg_asyncinputpin_lassthan6, 4))		//输入不足最小长度
                {
                    Log.d(TAG, "输入不足最小长度");
                }
            }
        }

        else if(responseBytes.length == 2){//返回状态码code
            // In a 2-byte reply the whole reply is the status and no key code is set.
            signResponseEntity.setResCode(responseString);
            Log.d(TAG, "设备只返回了状态码");
            if(responseString.equals(VPP_SyncStartTransCancle))  //使用条件不满足，还未打开键盘
            {
                Log.d(TAG, "使用条件不满足，还未打开键盘");
            }
            else if(responseString.equals(VPP_SyncStartTransTimeout))  //输入超时
            {
                Log.d(TAG, "输入超时");
            }
            else if(responseString.equals(spin_msg_asynccancle))//取消
            {
                Log.d(TAG, "取消");
            }
        }
        else {
            Log.d(TAG, "未知的指令回复");
        }

        // signCount is taken from byte 0 only for a 4-byte reply.
        if(responseBytes.length == 4){
            signCount = responseBytes[0];

            signResponseEntity.setSignCount(signCount);
        }

        return signResponseEntity;
    }

    /**
     * 将屏幕控制权还给应用
     * @return 释放是否成功
     */
    public boolean releaseK21ScreenControl(){
        if(mDeviceApi == null){
            return false;
        }
        return mDeviceApi.releaseK21ScreenControl();
    }

    /**
     * 保存公钥私钥对
     * @param keyPair keyPair
     */
    private void saveKeyPair(String aliasPrivateKey, KeyPair keyPair){
        // Writes alias.pub (X.509) and alias.priv (PKCS#8). loadKeyPair and deleteKeyPair rely on
        // these same names.
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // 密钥编码为二进制，以Base64文本保存
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
        String fileName = aliasPrivateKey + ".pub";
        // NO_WRAP keeps each key on one line. loadKeyPair decodes with the same flag, so the two
        // must change together.
        mTerminalApi.saveSystemFile(fileName, Base64.encodeToString(publicKeySpec.getEncoded(), Base64.NO_WRAP), false);

        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        fileName = aliasPrivateKey + ".priv";
        mTerminalApi.saveSystemFile(fileName, Base64.encodeToString(privateKeySpec.getEncoded(), Base64.NO_WRAP), false);
    }

    /**
     * 加载公钥私钥对
     * @param aliasPrivateKey 密钥对别名
     */
    private KeyPair loadKeyPair(String aliasPrivateKey){
        try {
            String fliePath = aliasPrivateKey + ".pub";
            // Any exception while reading or rebuilding either key makes the method return null.
            byte[] encodePublicKey = Base64.decode(mTerminalApi.loadSystemFile(fliePath), Base64.NO_WRAP);

            fliePath = aliasPrivateKey + ".priv";
            byte[] encodePrivateKey = Base64.decode(mTerminalApi.loadSystemFile(fliePath), Base64.NO_WRAP);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodePublicKey));
            PrivateKey privateKey= keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodePrivateKey));

            return new KeyPair(publicKey, privateKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加载传输密钥
     * @param transferKeyIndex 传输密钥索引
     * @param clearTransferKey 传输密钥明文的Hex格式
     * @return 安全模块指令响应
     */
    public CommandResponseData updateTransKey(int transferKeyIndex, String clearTransferKey){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.updateTransKey(transferKeyIndex, clearTransferKey);
    }

    /**
     * 更新指定组的主密钥
     *
     * @param transferKeyGroupIndex
     *          传送密钥组序号
     * @param mainKeyGroupIndex
     *          主密钥组序号
     * @param key
     *          密钥的Hex格式
     * @param kcvResult
     *          验证，Hex格式
     * @return 安全模块指令响应
     */
    public CommandResponseData updateMainKey(int transferKeyGroupIndex, int mainKeyGroupIndex, String key, String kcvResult){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.updateMainKey(transferKeyGroupIndex, mainKeyGroupIndex, key, kcvResult);
    }
    /**
     * 加载主密钥
     * @param mainKeyGroupIndex 主密钥组序号
     * @param key 密钥的Hex格式
     * @return 安全模块指令响应
     */
    public CommandResponseData updateMainKey(int mainKeyGroupIndex, String key){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.updateMainKey(mainKeyGroupIndex, key);
    }


    /**
     * 更新工作密钥
     *
     * @param mainKeyGroupIndex
     *          主密钥组序号
     * @param workKeyIndex
     *          工作密钥索引
     * @param key
     *          密钥密文的Hex格式
     * @param kcvResult
     *          验证值
     * @return 安全模块指令响应
     */
    public CommandResponseData updateWorkKey(int mainKeyGroupIndex, int workKeyIndex, String key, String kcvResult){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.updateWorkKey(mainKeyGroupIndex, workKeyIndex, key, kcvResult);
    }

    public CommandResponseData updateWorkKey(int workKeyIndex, String key){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.updateWorkKey(workKeyIndex, key);
    }

    /**
     * 计算KCV
     *
     * @param keyType
     *          密钥类型
     * @param keyIndex
     *          密钥索引
     * @param type
     *          KCV长度
     * @return 安全模块指令响应
     */
    public CommandResponseData getKcv(int keyType, int keyIndex, int type){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.getKcv(keyType,keyIndex,type);
    }


    /**
     * 安全模块内部保存的密钥数据加密数据，按每组2000字节分组发送
     * @param keyIndex 工作密钥索引
     * @param type
     *          加密模式
     * @param data
     *          需要加密的数据
     * @return 安全模块指令响应，任一组失败时返回该组的响应
     */
    public CommandResponseData encryptData(int keyIndex, int type, byte[] data){

        if(mDeviceApi == null){
            return null;
        }
        CommandResponseData commandResponseData = new CommandResponseData();
        StringBuilder builder = new StringBuilder();
        // Splits data into 2000-byte chunks, each sent as its own command. For example, 4500 bytes
        // gives ceil(2.25) = 3 chunks of 2000, 2000 and 500. Empty data gives 0 chunks, so no
        // command is sent and the method reports success with empty data.
        int group = (int) Math.ceil((float)data.length / 2000);
        TYLog.d(TAG,"encryptData group : " + group);
        for (int i=0; i<group; i++) {
            byte[] temp = null;
            // Only the last chunk may be shorter. For an exact multiple such as 4000, the last
            // chunk is a full 2000 bytes.
            if(i == group -1){
                temp = new byte[data.length - i * 2000];
                System.arraycopy(data,i * 2000,temp,0,data.length - i * 2000);
            }else{
                temp = new byte[2000];
                System.arraycopy(data,i * 2000,temp,0,2000);
            }
            CommandResponseData result = mDeviceApi.encryptData(keyIndex, type, temp);
            // 36864 is 0x9000, the same status getSignNum treats as "9000" (operation complete).
            // On the first other status, that chunk's response is returned as-is and the output of
            // earlier chunks is dropped.
            if(result.getStatusCode() != 36864){
                return result;
            }
            // Chunk outputs are appended in send order, so the result is the per-chunk ciphertext
            // concatenated.
            builder.append(result.getData());
            TYLog.i(TAG,"groupIndex : "+ i);
            TYLog.i(TAG,"groupResult : "+ result.getData());
        }
        commandResponseData.setData(builder.toString());
        commandResponseData.setStatusCode(36864);
        return commandResponseData;
    }

    /**
     * 加密PIN
     *
     * @param keyIndex
     *          PIN密钥索引
     * @param pinContent
     *          pin内容(明文)
     * @param accountIndex
     *          卡号
     * @param iso9564_format
     *          密码格式
     * @return 安全模块指令响应
     */
    public CommandResponseData getEncPinBlock(int keyIndex, String pinContent, String accountIndex, int iso9564_format){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.getEncPinBlock(keyIndex, pinContent, accountIndex, iso9564_format);
    }

    /**
     * MAC计算
     * @param keyIndex
     *          密钥序号
     * @param data
     *          待计算数据
     * @param algorithm
     *          计算方法
     * @return 安全模块指令响应
     */
    public CommandResponseData calculateMac(int keyIndex,String data,int algorithm){

        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.calculateMac(keyIndex, data, algorithm);
    }

    /**
     * 灌装DUKPT密钥
     *
     * @param mainKeyIndex
     *          传输密钥索引
     * @param keyIndex
     *          密钥索引
     * @param type
     *          密钥类型
     * @param keyData
     *          密钥密文
     * @param ksn
     *          初始KSN
     * @return 安全模块指令响应
     */
    public CommandResponseData dukptUpdateKey(int mainKeyIndex, int keyIndex, int type, String keyData, String ksn){

        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.dukptUpdateKey(mainKeyIndex,keyIndex,type,keyData,ksn);
    }

    /**
     * DUKPT KSN自增
     *
     * @param keyIndex
     *          密钥索引
     * @return 安全模块指令响应
     */
    public CommandResponseData dukptKsnIncrease(int keyIndex){

        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.dukptKsnIncrease(keyIndex);
    }

    /**
     * DUKPT获取KSN
     *
     * @param keyIndex
     *          密钥索引
     * @return 安全模块指令响应
     */
    public CommandResponseData dukptGetKsn(int keyIndex){

        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.dukptGetKsn(keyIndex);
    }

    /**
     * DUKPT密钥加密
     *
     * @param keyIndex
     *          密钥索引
     * @param mode
     *          加密模式
     * @param data
     *          需要加密的数据
     * @return 安全模块指令响应
     */
    public CommandResponseData dukptEncrypt(int keyIndex, int mode, byte[] data){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.dukptEncrypt(keyIndex,mode,data);
    }



    /**
     * 设置加解密模式
     *
     * @param mode
     *          加解密模式
     * @return 安全模块指令响应
     */
    public CommandResponseData setCipherMode(int mode){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.setCipherMode(mode);
    }

    /**
     * 设置初始向量
     *
     * @param initVector 初始向量
     * @return 安全模块指令响应
     */
    public CommandResponseData setInitVector(byte[] initVector){
        if(mDeviceApi == null){
            return null;
        }

        return mDeviceApi.setInitVector(initVector);
    }


    /**
     * RSA加解密
     *
     * @param method
     *          加解密方式
     * @param buffer
     *          指令数据
     * @return 安全模块指令响应
     */
    public CommandResponseData rsaEncDecData(int method, byte[] buffer){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.rsaEncDecData(method, buffer);
    }

    /**
     * 保存RSA密钥
     * @return 安全模块指令响应
     */
    public CommandResponseData saveRSAKey(int keyType, byte[] key){
        if(mDeviceApi == null){
            return null;
        }
        return mDeviceApi.saveRSAKey(keyType, key);
    }

    /**
     * 清除RSA密钥
     * @param keyType
     *          密钥类型
     * @return 安全模块指令响应
     */
    public CommandResponseData clearRSAKey(byte keyType){
        if(mDeviceApi == null){
            return null;
        }

        return mDeviceApi.clearRSAKey(keyType);
    }


    public String getHardwareConfig(){
        return mTerminalApi.getHardwareConfig();
    }

    public byte[] generateCSR(String aliasPrivateKey, X500Principal subject){
        return new byte[0];
    }
}
