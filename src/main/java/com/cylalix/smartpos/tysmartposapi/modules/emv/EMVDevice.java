/*
 * Declares the EMV kernel interface. Terminal configuration, AID lists (shared, contact and
 * contactless) and CAPKs are loaded through it. A transaction runs either as one emvProcess call
 * or step by step, from emvApplicationSelection to emvScriptProcessing2. TLV tags can be read or
 * written, plain or encrypted. Transaction inputs go in through EMVTransData, and progress comes
 * back through EMVTransListener.
 */
package com.cylalix.smartpos.tysmartposapi.modules.emv;

import com.cylalix.smartpos.tysmartposapi.inner.model.Balance;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVCardLog;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTermConfig;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import java.util.List;
import java.util.Map;

/**
 * EMV模块接口
 */
public interface EMVDevice {

    void setEmvLogSwitch(boolean isLogOpen);

    boolean setTermConfig(EMVTermConfig termConfig);

    EMVTermConfig getTermConfig();

    boolean clearAID();

    boolean clearIcAID();

    boolean clearRfAID();

    boolean clearCAPK();

    boolean updateAID(byte[] aid);

    boolean updateIcAID(byte[] aid);

    boolean updateRfAID(byte[] aid);

    boolean updateCAPK(byte[] capk);

    List<byte[]> getAID();

    List<byte[]> getIcAID();

    List<byte[]> getRfAID();

    List<byte[]> getCAPK();

    /**
     * Returns void, so the outcome arrives only through the listener. After onRequestOnline, the
     * host reply goes in through tradeResponse as field39 and field55 strings.
     */
    void emvProcess(EMVTransData emvTransData, EMVTransListener emvTransListener);

    int tradeResponse(String field39, String field55);

    void emvCancel();

    int getEmvHashCode();

    byte[] getTlv(int tag);

    byte[] getTlvValue(int tag);

    byte[] getTlvList(int[] tags);

    int setTlv(int tag, byte[] valueTagData);

    Balance queryECBalance(int deviceType);

    List<EMVCardLog> getEmvCardLog(int deviceType, EMVTransListener listener);

    /**
     * Each encrypted TLV getter has two overloads. One takes optional IV byte arrays as varargs;
     * the other takes a single dukptKsn byte. All of them return a String, not bytes.
     */
    String getTlvEncrypted(int tag, int nMasterKeyID, byte[]... iv);

    String getTlvListEncrypted(int[] tagList, int nMasterKeyID, byte[]... iv);

    String getTlvValueEncrypted(int tag, int nMasterKeyID, byte[]... iv);

    String getTlvEncrypted(int tag, int nMasterKeyID, byte dukptKsn);

    String getTlvValueEncrypted(int tag, int nMasterKeyID, byte dukptKsn);

    String getTlvListEncrypted(int[] tagList, int nMasterKeyID, byte dukptKsn);

    /**
     * The step methods are declared in EMV processing order, each returning an int status;
     * emvIssuerAuthentication takes the same field39 and field55 pair as tradeResponse.
     */
    int emvApplicationSelection(EMVTransData emvTransData, EMVTransListener emvTransListener);

    int emvApplicationInit();

    int emvReadApplicationData();

    int emvOfflineDataAuthentication();

    int emvProcessingRestrictions();

    int emvCardholderVerification();

    int emvTerminalRiskManagement();

    int emvTerminalActionAnalysis();

    int emvIssuerAuthentication(String field39, String field55);

    int emvScriptProcessing1();

    int emvCompletion();

    int emvScriptProcessing2();

    String getEmvKernelVersion();

    Map<String, Map<String, String>> getCertificationVersion();

    boolean updateExceptionPan(byte[] pucPanBcd, int ucPanSerial);

    boolean deleteExceptionPan(byte[] pucPanBcd, int ucPanSerial);
}
