/*
 * Both callbacks receive a CardInfo and return nothing, so a listener cannot stop the read through
 * them.
 */
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

/**
 * 读卡监听：先回调卡类型，再回调读卡结果
 */
public interface CardReaderListener {

    void onReadCardType(CardInfo cardInfo);

    void onReadCard(CardInfo cardInfo);
}
