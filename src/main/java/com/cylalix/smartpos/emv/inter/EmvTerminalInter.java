/*
 * Lists the calls the EMV steps make into the terminal: parameters and keys, card command
 * exchange, cardholder prompts, hashes and public-key operations, and fail and torn logs. Results
 * come back in the caller's arrays and in the int return. Where EmvProcessImpl calls same-named
 * methods, emvCardTransmit returns the reply length including the two status bytes, and
 * emvGetTerminalAID returns the length of the indexed AID parameter TLV, or 0 or less past the
 * end. emvGetTerminalCapk returns the modulus length, and most others return 0 on success.
 */
package com.cylalix.smartpos.emv.inter;

import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;

/**
 * EMV 内核回调终端的接口：参数、卡片通讯、持卡人交互、算法、日志
 */
public interface EmvTerminalInter {

    void setListener(EMVTransListener emvTransListener);

    int emvKernelConfig(byte[] pucData);

    int emvGetTerminalCapk(byte[] pucRid, int ucCapkIndex, byte[] pucCapk, byte[] pucExp);

    int emvGetTerminalAID(int uiAidIndex, byte[] pucTerAid);

    int emvGetProgramId(byte[] pucProgramId, byte[] pucDrl);

    int emvCertRevolutionCheck(byte[] aucRID, int ucCaIndex, byte[] aucCertSerial);

    int emvExceptionFileCheck(byte[] pucPanBcd, int ucPanSerial);

    int emvDispMsg(byte[] pucUird, int ucOpsStatus);

    int emvAppConfirm(int ucAppNum, byte[] pucAppData, byte[] pucIndex);

    int emvCardNoConfirm(byte[] pszPAN);

    int emvLicenseConfirm(int ucLicenseType, byte[] pszLicense);

    /**
     * EmvProcessImpl's same-named call treats 0 as PIN entered and -4 as cancel; any other value
     * counts as PIN not entered.
     */
    int emvInputPIN(int ucPinType, byte[] pucPinBlock, int ucIsLastTime);

    int emvCardTransmit(int ucChannelType, final byte[] pucSend, byte[] pucRecv);

    int emvAlgHashSha1(byte[] pHashSrc, byte[] pucHashResult);

    int emvAlgHashSm3(byte[] pHashSrc, byte[] pucHashResult);

    int emvAlgRsaPuk(byte[] pucDes, byte[] pucSrc, byte[] pucE, byte[] pucN);

    int emvAlgSm2VerifySign(byte[] pucPuk, byte[] pHashSrc, byte[] pucSign);

    int emvAlgGetRandom(byte[] pucRandom);

    int emvSaveFailLog(byte[] pucTraceNo);

    int emvDeleteFailLog(byte[] pucTraceNo);

    int emvSaveTornLog(byte[] pucRecord);

    int emvReadTornLogByIndex(int uiIndex, byte[] pucTornLog);

    int emvDeleteTornLogByIndex(int uiIndex);

    int emvDeleteAllTornLog();

    int emvGetTornLogSum();

    int emvSetDelayMs(int uiDelayMs);

    int emvGetSysTimer();

    int emvSendPack(int ucCmd, byte[] pucData);

    int emvRecvPack(byte[] pucCmd, byte[] pucData);

    int emvAlgDes(byte[] pucVector, byte[] pucKey, byte[] pucData, int ucMode);

    int emvAlgAes(byte[] pucVector, byte[] pucKey, byte[] pucData, int ucMode);
}
