/*
 * Implements the EMV device interface by delegating to one EmvHelper, which is built from the
 * context and APIs that BasePos keeps in static fields. Configuration calls (terminal config, AID
 * and CAPK lists, the exception PAN list) check their arguments, forward to the helper and report
 * a boolean or an int code. Kernel step methods and TLV readers pass straight through and return
 * the helper's result. The encrypted-TLV methods read tag data from the running transaction and
 * encrypt it through the pin pad device, either with an optional chained IV or with a KSN byte
 * chosen by the device API's algorithm.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.text.TextUtils;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.EmvHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.Balance;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVCardLog;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTermConfig;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVDevice;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EMVDeviceImpl extends BasePos implements EMVDevice  {

    /**
     * Hides BasePos's TAG, so log lines from this class carry this class's name.
     */
    private final String TAG = "EMVDeviceImpl";

    private static EMVDeviceImpl emvDevice;

    /**
     * Assigned once in the constructor; every EMV call goes through it, and the methods that check
     * it for null fall back to false, null or 1.
     */
    private final EmvHelper mEmvHelper;

    /**
     * The implicit no-arg BasePos constructor runs first, so the helper receives whatever the last
     * BasePos(Context) call stored, or nulls if none has run.
     */
    private EMVDeviceImpl() {
        mEmvHelper = EmvHelper.getInstance(getDeviceApi(),getTerminalApi(),getContext());
    }

    /**
     * Creates the instance on first use; the second null check inside the class lock stops a
     * thread that waited on the lock from constructing another one.
     */
    public static EMVDeviceImpl getInstance() {
        if (emvDevice == null) {
            synchronized (EMVDeviceImpl.class) {
                if (emvDevice == null) {
                    emvDevice = new EMVDeviceImpl();
                }
            }
        }
        return emvDevice;
    }

    //---------------0001核心与安全配置---------------------------

    @Override
    public void setEmvLogSwitch(boolean isLogOpen) {
        if(null != mEmvHelper){
            mEmvHelper.setEmvLogSwitch(isLogOpen);
        }
    }

    /**
     * 设置EMV终端参数
     *
     * @param termConfig EMV终端参数
     */
    @Override
    public boolean setTermConfig(EMVTermConfig termConfig) {
        // True only means the config was handed to the helper; the helper's own outcome is not
        // reported. A null config or helper gives false.
        if (null != termConfig && null != mEmvHelper) {
            mEmvHelper.setTermConfig(termConfig);
            return true;
        }
        return false;
    }

    /**
     * 获取EMV终端参数
     *
     * @return termConfig EMV终端参数
     */
    @Override
    public EMVTermConfig getTermConfig() {
        return null != mEmvHelper ? mEmvHelper.getTermConfig() : null;
    }
    /**
     * 清除EMV所有应用
     */
    @Override
    public boolean clearAID() {
        // Like the other clear methods, this returns true whenever the helper exists, whatever the
        // helper did.
        if (null != mEmvHelper) {
            mEmvHelper.clearAIDParam();
            return true;
        }
        return false;
    }
    /**
     * 清除EMV所有IC卡应用
     */
    @Override
    public boolean clearIcAID() {
        if (null != mEmvHelper) {
            mEmvHelper.clearICAIDParam();
            return true;
        }
        return false;
    }
    /**
     * 清除EMV所有非接触应用
     */
    @Override
    public boolean clearRfAID() {
        if (null != mEmvHelper) {
            mEmvHelper.clearRFAIDParam();
            return true;
        }
        return false;
    }
    /**
     * 删除所有CAPK参数
     */
    @Override
    public boolean clearCAPK() {
        if (null != mEmvHelper) {
            mEmvHelper.clearCAPKParam();
            return true;
        }
        return false;
    }
    /**
     * 更新应用
     */
    @Override
    public boolean updateAID(byte[] aid) {
        // The AID blob must be non-null and non-empty or nothing is sent and false is returned;
        // updateIcAID, updateRfAID and updateCAPK apply the same rule to their own lists.
        if (null != aid && aid.length > 0 && null != mEmvHelper) {
            mEmvHelper.setAIDParam(aid);
            return true;
        }
        return false;
    }
    /**
     * 更新应用
     */
    @Override
    public boolean updateIcAID(byte[] aid) {
        if (null != aid && aid.length > 0 && null != mEmvHelper) {
            mEmvHelper.setICAIDParam(aid);
            return true;
        }
        return false;
    }
    /**
     * 更新应用
     */
    @Override
    public boolean updateRfAID(byte[] aid) {
        if (null != aid && aid.length > 0 && null != mEmvHelper) {
            mEmvHelper.setRFAIDParam(aid);
            return true;
        }
        return false;
    }

    /**
     * 新增CAPK参数
     *
     * @param capk  CAPK参数
     * @return true：添加CAPK参数成功；false：添加CAPK参数失败
     */
    @Override
    public boolean updateCAPK(byte[] capk) {
        if (null != capk && capk.length > 0 && null != mEmvHelper) {
            mEmvHelper.setCAPKParam(capk);
            return true;
        }
        return false;
    }

    /**
     * 获取EMV终端参数中应用列表
     */
    @Override
    public List<byte[]> getAID() {
        return mEmvHelper.getAIDParam();
    }

    /**
     * 获取EMV终端参数中接触式应用列表
     */
    @Override
    public List<byte[]> getIcAID() {
        return mEmvHelper.getICAIDParam();
    }

    /**
     * 获取EMV终端参数中非接触式应用列表
     */
    @Override
    public List<byte[]> getRfAID() {
        return mEmvHelper.getRFAIDParam();
    }

    /**
     * 获取CAPK参数
     *
     * @return CAPK参数
     */
    @Override
    public List<byte[]> getCAPK() {
        return mEmvHelper.getCAPKParam();
    }

    //---------------0002交易配置---------------------------

    /**
     * 进行EMV处理
     *
     * @param emvTransData         交易参数
     * @param emvTransListener     交易回调
     */
    @Override
    public void emvProcess(EMVTransData emvTransData, EMVTransListener emvTransListener) {
        // With no helper the call does nothing, so the listener gets no callback.
        if(null != mEmvHelper){
            mEmvHelper.process(emvTransData, emvTransListener);
        }
    }

    /**
     * 执行交易应答(联机处理成功后调用):
     * 根据交易发送到后台获取到的响应或错误信息调用该接口，
     * 进行后续交易处理;
     * 一般调用在emvProcess之后。
     *
     * @param field39 响应码
     * @param field55 EMV数据域
     * @return 0：交易成功；1：交易失败；2：响应数据格式错误
     */
    @Override
    public int tradeResponse(String field39, String field55) {
        // A null or empty response code gives 2 before the helper is consulted, even when field55
        // holds data; a missing helper gives 1.
        if (TextUtils.isEmpty(field39)) {
            return 2;
        }
        return null != mEmvHelper ? mEmvHelper.tradeResponse(field39, field55) : 1;
    }

    /**
     * 结束正在执行的emvProcess
     */
    @Override
    public void emvCancel() {
        mEmvHelper.emvCancel();
    }

    /**
     * 获取EMV哈希值
     */
    @Override
    public int getEmvHashCode() {
        return mEmvHelper.getEmvHashCode();
    }

    /**
     * 获取当前正在执行的EMV流程中指定标签的基本全量TLV
     *
     * @param tag 待查询的标签
     * @return 标签对应的基本全量TLV
     */
    @Override
    public byte[] getTlv(int tag) {
        return mEmvHelper.getTLV(tag);
    }

    /**
     * 获取当前正在执行的EMV流程中指定标签的Value内容
     *
     * @param tag 待查询的标签
     * @return 标签对应的Value内容
     */
    @Override
    public byte[] getTlvValue(int tag) {
        return mEmvHelper.getTlvValue(tag);
    }

    /**
     * 获取当前正在执行的EMV流程中指定标签列表的基本全量TLV
     *
     * @param tags 需要查询的标签列表
     * @return 标签列表对应的TLV数据
     */
    @Override
    public byte[] getTlvList(int[] tags) {
        return mEmvHelper.getTLVList(tags);
    }

    /**
     * 根据标签设置对应的TLV值
     *
     * @param tag          待设置的标签
     * @param valueTagData 标签对应的Value值
     * @return 0：成功；; 1：失败;  2：数据格式错误
     */
    @Override
    public int setTlv(int tag, byte[] valueTagData) {
        // Checked in this order: a null value gives 2, a missing helper gives 1, and otherwise 0
        // is returned as soon as setTLV is called.
        if (null == valueTagData) {
            TYLog.e(TAG, "value is null !");
            return 2;
        }

        if (null != mEmvHelper) {
            mEmvHelper.setTLV(tag, valueTagData);
            return 0;
        }
        return 1;
    }

    @Override
    public Balance queryECBalance(int deviceType) {
        return mEmvHelper.queryECBalance(deviceType);
    }

    @Override
    public List<EMVCardLog> getEmvCardLog(int deviceType, EMVTransListener listener) {

        List<EMVCardLog> emvCardLogs = mEmvHelper.getEmvCardLog(deviceType, listener);
        return emvCardLogs;
    }

    @Override
    public String getTlvEncrypted(int tag, int nMasterKeyID, byte[]... iv) {

        // Encrypts the tag's full TLV. The varargs IV is passed on unchanged, so a call without an
        // IV sends an empty array. Null comes back when the tag has no data or the pin pad status
        // is not 0x00.
        byte[] valueTagData = this.getTlv(tag);
        if (null == valueTagData || valueTagData.length <= 0) {
            return null;
        }

        OperationResult encResult = getPinPadDevice().encryptData(nMasterKeyID, valueTagData, 0, iv);
        if (null != encResult && encResult.getStatusCode() == 0x00) {
            return encResult.getData();
        }

        return null;
    }

    @Override
    public String getTlvListEncrypted(int[] tagList, int nMasterKeyID, byte[]... iv) {

        byte[] allValueTagList = getTlvList(tagList);
        if (null == allValueTagList || allValueTagList.length <= 0) {
            return null;
        }

        StringBuilder encryptData = new StringBuilder();
        // Only the first IV argument is used; any further ones are ignored.
        byte[] preIv = null;
        if (null != iv && iv.length > 0) {
            preIv = iv[0];
        }

        // encrypt in blocks of 240 bytes, chaining the last 8 bytes of each result as the next IV
        int count = (allValueTagList.length % (60 * 4)) == 0 ? (allValueTagList.length / (60 * 4)) : (allValueTagList.length / (60 * 4) + 1);
        // For a 500-byte list, 500 % 240 is 20, so count is 500 / 240 + 1 = 3. The blocks cover
        // bytes 0–239, 240–479 and 480–499. A 480-byte list gives exactly two full blocks.
        for (int i = 0; i < count; i++) {
            // Full blocks take 240 bytes, and only the final partial block takes the remainder.
            // When the length is a multiple of 240 every block passes the >= test, so a zero
            // remainder is never used.
            int bufferLen = allValueTagList.length >= 60 * 4 * (i + 1) ? 60 * 4 : allValueTagList.length % (60 * 4);
            byte[] encryptInputBuf = Arrays.copyOfRange(allValueTagList, 60 * 4 * i, 60 * 4 * i + bufferLen);
            OperationResult encResult = null;
            if (null != preIv) {
                encResult = getPinPadDevice().encryptData(nMasterKeyID, encryptInputBuf, 0, preIv);
            } else {
                // With no caller IV each block gets an empty varargs array, so blocks are
                // encrypted independently without chaining.
                encResult = getPinPadDevice().encryptData(nMasterKeyID, encryptInputBuf, 0, new byte[0][0]);
            }
            // A block whose encryption fails ends the call with null.
            if (null == encResult || 0x00 != encResult.getStatusCode()) {
                return null;
            }

            final String strEncData = encResult.getData();

            // Chaining only happens when the caller supplied an IV; the next IV is parsed from the
            // last 16 characters of this block's result string.
            if (null != iv && iv.length > 0) {
                preIv = GPMethods.str2bytes(strEncData.substring(strEncData.length() - 16));
            }
            // Results are appended in block order, so the returned string is the per-block outputs
            // joined together.
            encryptData.append(strEncData);
        }
        TYLog.i(TAG,"encryptedData:"+encryptData.toString());
        // Every block was encrypted, so this holds the whole ciphertext.
        return encryptData.toString();
    }

    @Override
    public String getTlvValueEncrypted(int tag, int nMasterKeyID, byte[]... iv) {

        // Same as the IV form of getTlvEncrypted, but only the tag's value bytes are encrypted.
        byte[] allValueTagList = this.getTlvValue(tag);
        if (null == allValueTagList || allValueTagList.length <= 0) {
            return null;
        }

        OperationResult encResult = getPinPadDevice().encryptData(nMasterKeyID, allValueTagList, 0, iv);
        if (null != encResult && encResult.getStatusCode() == 0x00) {
            return encResult.getData();
        }

        return null;
    }

    @Override
    public String getTlvEncrypted(int tag, int nMasterKeyID, byte dukptKsn) {

        byte[] valueTagData = this.getTlv(tag);
        if (null == valueTagData || valueTagData.length <= 0) {
            return null;
        }

        // cpuSn stays 0. It is the character appended to the KSN bit string and also the second
        // argument of the three-argument encryptData.
        byte cpuSn = 0;
        OperationResult encResult = null;
        int algorithm = getDeviceApi().getEnAlgorithm();
        // Algorithms 2 and 4 go through dukptEncrypt with a derived KSN byte; any other value from
        // getEnAlgorithm() uses encryptData.
        if (algorithm == 2 || algorithm == 4) {
            String eKsn;
            eKsn = GPMethods.byteToBit(dukptKsn);
            // Keeps characters 1 to 7 of the bit string and appends "0", because cpuSn is
            // concatenated as a digit; bitToByte then turns the result into the byte passed to
            // dukptEncrypt. For "00000101" this gives "00001010".
            eKsn = eKsn.substring(1, 8) + cpuSn;
            encResult = getPinPadDevice().dukptEncrypt(nMasterKeyID, GPMethods.bitToByte(eKsn), valueTagData);
        } else {
            encResult = getPinPadDevice().encryptData(nMasterKeyID, cpuSn, valueTagData);
        }

        if (null != encResult && encResult.getStatusCode() == 0x00) {
            return encResult.getData();
        }

        return null;
    }

    @Override
    public String getTlvValueEncrypted(int tag, int nMasterKeyID, byte dukptKsn) {

        // Value-only counterpart of the KSN form of getTlvEncrypted; the algorithm choice and KSN
        // derivation match it step for step.
        byte[] allValueTagList = this.getTlvValue(tag);
        if (null == allValueTagList || allValueTagList.length <= 0) {
            return null;
        }

        byte cpuSn = 0;
        OperationResult encResult = null;
        int algorithm = getDeviceApi().getEnAlgorithm();
        if (algorithm == 2 || algorithm == 4) {
            String eKsn;
            eKsn = GPMethods.byteToBit(dukptKsn);
            eKsn = eKsn.substring(1, 8) + cpuSn;
            encResult = getPinPadDevice().dukptEncrypt(nMasterKeyID, GPMethods.bitToByte(eKsn), allValueTagList);
        } else {
            encResult = getPinPadDevice().encryptData(nMasterKeyID, cpuSn, allValueTagList);
        }

        if (null != encResult && encResult.getStatusCode() == 0x00) {
            return encResult.getData();
        }

        return null;
    }

    @Override
    public String getTlvListEncrypted(int[] tagList, int nMasterKeyID, byte dukptKsn) {

        // Cuts the list into the same 240-byte blocks as the IV form, but each block is encrypted
        // with the same derived KSN byte and nothing is chained between blocks.
        byte[] allValueTagList = getTlvList(tagList);
        if (null == allValueTagList || allValueTagList.length <= 0) {
            return null;
        }

        // Read once, so every block uses the same encryption path.
        int algorithm = getDeviceApi().getEnAlgorithm();
        StringBuilder encryptData = new StringBuilder();
        int count = (allValueTagList.length % (60 * 4)) == 0 ? (allValueTagList.length / (60 * 4)) : (allValueTagList.length / (60 * 4) + 1);
        for (int i = 0; i < count; i++) {
            int bufferLen = allValueTagList.length >= 60 * 4 * (i + 1) ? 60 * 4 : allValueTagList.length % (60 * 4);
            byte[] encryptInputBuf = Arrays.copyOfRange(allValueTagList, 60 * 4 * i, 60 * 4 * i + bufferLen);
            byte cpuSn = 0;
            OperationResult encResult = null;
            if (algorithm == 2 || algorithm == 4) {
                String eKsn;
                eKsn = GPMethods.byteToBit(dukptKsn);
                eKsn = eKsn.substring(1, 8) + cpuSn;
                encResult = getPinPadDevice().dukptEncrypt(nMasterKeyID, GPMethods.bitToByte(eKsn), encryptInputBuf);
            } else {
                encResult = getPinPadDevice().encryptData(nMasterKeyID, cpuSn, encryptInputBuf);
            }

            // A failed block returns null and drops the blocks already encrypted.
            if (null == encResult || 0x00 != encResult.getStatusCode()) {
                return null;
            }

            final String strEncData = encResult.getData();
            encryptData.append(strEncData);
        }

        TYLog.i(TAG,"encryptedData:"+encryptData.toString());
        return encryptData.toString();
    }

    //---------------0003内核交易流程---------------------------

    /**
     * 应用选择
     */
    @Override
    public int emvApplicationSelection(EMVTransData emvTransData, EMVTransListener emvTransListener) {
        // This and the kernel step methods below forward to the helper and return its int code
        // unchanged; this class adds no check of step order.
        return mEmvHelper.emvApplicationSelection(emvTransData,emvTransListener);
    }

    /**
     * 应用初始化
     */
    @Override
    public int emvApplicationInit() {
        return mEmvHelper.emvApplicationInit();
    }

    /**
     * 读应用数据
     */
    @Override
    public int emvReadApplicationData() {
        return mEmvHelper.emvReadApplicationData();
    }

    /**
     * 脱机数据认证
     */
    @Override
    public int emvOfflineDataAuthentication() {
        return mEmvHelper.emvOfflineDataAuthentication();
    }

    /**
     * 处理限制
     */
    @Override
    public int emvProcessingRestrictions() {
        return mEmvHelper.emvProcessingRestrictions();
    }

    /**
     * 持卡人验证
     */
    @Override
    public int emvCardholderVerification() {
        return mEmvHelper.emvCardholderVerification();
    }

    /**
     * 终端风险管理
     */
    @Override
    public int emvTerminalRiskManagement() {
        return mEmvHelper.emvTerminalRiskManagement();
    }

    /**
     * 终端行为分析
     */
    @Override
    public int emvTerminalActionAnalysis() {
        return mEmvHelper.emvTerminalActionAnalysis();
    }

    /**
     * 发卡行认证
     */
    @Override
    public int emvIssuerAuthentication(String field39, String field55) {
        // Takes the same field39/field55 pair as tradeResponse, but here an empty field39 is
        // passed to the helper instead of being rejected with 2.
        return mEmvHelper.emvIssuerAuthentication(field39,field55);
    }

    /**
     * 脚本处理1
     */
    @Override
    public int emvScriptProcessing1() {
        return mEmvHelper.emvScriptProcessing1();
    }

    /**
     * 完成处理
     */
    @Override
    public int emvCompletion() {
        return mEmvHelper.emvCompletion();
    }

    /**
     * 脚本处理2
     */
    @Override
    public int emvScriptProcessing2() {
        return mEmvHelper.emvScriptProcessing2();
    }

    //---------------0004软件版本---------------------------

    /**
     * 获取内核软件版本
     */
    @Override
    public String getEmvKernelVersion() {
        return mEmvHelper.getEmvKernelVersion();
    }

    /**
     * 获取认证版本信息
     */
    @Override
    public Map<String, Map<String, String>> getCertificationVersion() { return mEmvHelper.getCertificationVersion(); }
    //---------------0005补发卡PAN黑名单---------------------------

    /**
     * 更新补发卡PAN黑名单
     * @param pucPanBcd 更新的补发卡PAN号
     * @param ucPanSerial 补发卡PAN序列号
     * @return true：成功；false：失败
     */
    @Override
    public boolean updateExceptionPan(byte[] pucPanBcd, int ucPanSerial) {
        boolean isSuccess = false;
        // The BCD PAN must be 1 to 10 bytes; null, empty or longer input is logged and gives
        // false. A null helper also gives false, but without a log line.
        if(null != pucPanBcd && 0 < pucPanBcd.length && 10 >= pucPanBcd.length){
            if(null != mEmvHelper) {
                // Only the low 8 bits of the serial are kept, so 258 becomes 0x02 and -1 becomes
                // 0xFF.
                byte[] sn = {(byte) (ucPanSerial & 0xff)};
                String strPan = GPMethods.bytesToHexString(pucPanBcd);
                // The helper input is two TLVs: tag 5A holding the hex PAN padded by paddingF to
                // 20 characters, then tag 5F34 holding the one-byte serial.
                String terminalConfig = TlvUtils.packet("5A", GPMethods.paddingF(strPan, 20))
                        + TlvUtils.packet("5F34", sn);
                TYLog.i(TAG, "updateExceptionPan: serial " + (ucPanSerial & 0xff));

                // The result is whatever the helper reports for adding the entry.
                isSuccess = mEmvHelper.addExceptionPan(terminalConfig);
            }
        }
        else {
            TYLog.i(TAG, "updateExceptionPan: data in wrong format");
        }
        return isSuccess;
    }

    /**
     * 删除补发卡PAN黑名单
     * @param pucPanBcd 删除的补发卡PAN号
     * @param ucPanSerial 补发卡PAN序列号
     * @return true：成功；false：失败
     */
    @Override
    public boolean deleteExceptionPan(byte[] pucPanBcd, int ucPanSerial) {
        boolean isSuccess = false;
        // Checks and packs the PAN and serial exactly as updateExceptionPan does, so the same
        // arguments produce the same TLV string.
        if(null != pucPanBcd && 0 < pucPanBcd.length && 10 >= pucPanBcd.length){
            if(null != mEmvHelper) {
                byte[] sn = {(byte) (ucPanSerial & 0xff)};
                String strPan = GPMethods.bytesToHexString(pucPanBcd);
                String terminalConfig = TlvUtils.packet("5A", GPMethods.paddingF(strPan, 20))
                        + TlvUtils.packet("5F34", sn);
                TYLog.i(TAG, "deleteExceptionPan: serial " + (ucPanSerial & 0xff));

                isSuccess= mEmvHelper.deleteExceptionPan(terminalConfig);
            }
        }
        else {
            TYLog.i(TAG, "deleteExceptionPan: data in wrong format");
        }
        return isSuccess;
    }
}
