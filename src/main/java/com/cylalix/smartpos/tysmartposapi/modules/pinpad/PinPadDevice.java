/*
 * Declares the PIN pad and key management interface. It covers loading transport, main and work
 * keys by index, MACs, data and PIN block encryption, and DUKPT key update and KSN handling. It
 * also covers RSA and certificate storage by alias, the on-screen PIN entry flow, and handing the
 * screen to the K21 side for signatures. Calls that return data use OperationResult, key loads
 * mostly return an int status, and certificate calls return booleans or byte arrays.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pinpad;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.inner.model.GetSignResponseEntity;
import com.cylalix.smartpos.tysmartposapi.inner.model.X500Principal;
import com.cylalix.tysecuritypin.customkeyboard.model.KeyInfo;
import java.util.ArrayList;

/**
 * 密码键盘模块接口
 */
public interface PinPadDevice {

    int selectKeyGroup(int keyIdx);

    int updateMainKey(String keyInfo, String krk);

    int updatePlainMainKey(String keyInfo);

    int updateWorkKey(int type, String keyInfo, String workKeyCheckValue);

    int updateTransKey(String tmkInfo);

    int setEnAlgorithm(int dosi);

    OperationResult calculateMac(byte[] indata, int keyAlgMode, Object... lrc);

    OperationResult getRandom();

    OperationResult encryptData(int keyId, byte[] originData, int calMode, byte[]... initvector);

    OperationResult encryptKSN(String KSN, String scatterFactor);

    /**
     * Returns void, so the PIN block or the cancel and timeout codes arrive only through
     * PinPadResultListener; cancelPinPad ends an entry still in progress.
     */
    void startPinPad(PinPadConfig pinPadConfig, PinPadResultListener listener);

    void startPinPad(PinPadConfig pinPadConfig, ArrayList<KeyInfo> keyInfo, PinPadResultListener listener);

    void cancelPinPad();

    void generateKeyPair(String alias, int encOrSign, int len);

    boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] data, int format);

    boolean injectPrivateKey(byte[] data, int format);

    boolean injectRootCertificate(int type, String alias, byte[] data, int format);

    byte[] getCertificate(int type, String alias, int format);

    boolean deleteCertificate(int type, String alias);

    String[] queryCertificates(int type);

    boolean deleteKeyPair(String alias);

    byte[] generateCSR(String alias, X500Principal principal);

    byte[] encrypt(int padding, String alias, byte[] data);

    byte[] decrypt(int padding, String alias, byte[] data);

    boolean switchScreenControlToK21(String[] bitmapValue, int faceMaxTime, int minLen, int maxLen);

    /**
     * Returns a GetSignResponseEntity, which has no getters, so its values can be read only
     * through its toString.
     */
    GetSignResponseEntity getSignNum();

    boolean releaseK21ScreenControl();

    /**
     * The two getEncPinBlock overloads differ. This one takes the clear PIN with mode, format, a
     * random string and the PAN. The later one takes a key index, PIN, PAN and format, and no
     * random value.
     */
    OperationResult getEncPinBlock(String pin, int mode, int pinFormat, String random, String pan);

    int updateTransKey(int tmkIdx, String tmkInfo);

    int updateMainKey(int tmkIdx, int mainKeyIdx, String keyInfo, String krk);

    int updateMainKey(int mainKeyIdx, String keyInfo);

    int updateWorkKey(int mainKeyIdx, int workKeyIdx, String workKeyInfo, String workKeyCheckV);

    int updateWorkKey(int workKeyIdx, String workKeyInfo);

    OperationResult getKcv(int keyType, int keyIdx, int kcvLength);

    OperationResult encryptData(int keyIndex, int calMode, byte[] originData);

    OperationResult getEncPinBlock(int keyIndex, String pin, String pan, int pinFormat);

    OperationResult calculateMac(int keyIndex, byte[] originData, int alg);

    int dukptUpdateKey(int transferKeyIdx, int dukptKeyIdx, int keyType, String keyData, String ksnInfo);

    /**
     * dukptOrDik picks the key set for both KSN calls; dukptKsnIncrease returns only a status, so
     * dukptGetKsn is the way to read the KSN.
     */
    int dukptKsnIncrease(int dukptOrDik);

    OperationResult dukptGetKsn(int dukptOrDik);

    OperationResult dukptEncrypt(int keyIndex, int calMode, byte[] originData, Object... initVector);

    int setCipherMode(int cipherMode);

    int setInitVector(byte[] dataIV);

    /**
     * Keys are saved under a keyID, yet encryptDataRSA, decryptDataRSA, signRSA and
     * verifyRSASignature take no key id, so none of them names which saved key it uses.
     */
    int saveRSAKey(int keyID, byte[] keyData);

    int clearRSAKeys();

    OperationResult encryptDataRSA(byte[] rawData);

    OperationResult decryptDataRSA(byte[] rawData);

    OperationResult signRSA(byte[] rawData);

    int verifyRSASignature(byte[] rawData, byte[] signData);
}
