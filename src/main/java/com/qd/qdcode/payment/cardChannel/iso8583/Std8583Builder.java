/*
 * Builds a request package string for an order by choosing the card channel from its pay channel
 * code.
 */
package com.qd.qdcode.payment.cardChannel.iso8583;

import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.ICardChannel;
import com.qd.qdcode.payment.cardChannel.cupa.CardChannelForCUPA;
import com.qd.qdcode.payment.cardChannel.globebill.CardChannelForGlobeBill;
import com.qd.qdcode.payment.cardChannel.posp.CardChannelForPOSP;
import com.qd.qdcode.payment.cardChannel.sand.CardChannelForSand;

/**
 * <br> 开发行业: 银行支付类
 * <br> 功能说明: 8583
 */
public class Std8583Builder {
	/**
	 * BUILD 8583生成
	 * @param orderinfo
	 */
	public static String getStd8583Str(OrderInfo orderinfo) {
		ICardChannel cardChannel = null;
		try {

			// The first two codes are compared case-sensitively and the others ignore case. Codes
			// 0323 and 0325 share one channel.
			if("0081".equals(orderinfo.getPayChannel())){
				cardChannel = new CardChannelForPOSP();
			}else if ("0022".equals(orderinfo.getPayChannel())){
				cardChannel = new CardChannelForCUPA();
			}else if("0170".equalsIgnoreCase(orderinfo.getPayChannel())){
				cardChannel = new CardChannelForGlobeBill();
			}else if("0323".equalsIgnoreCase(orderinfo.getPayChannel())
					|| "0325".equalsIgnoreCase(orderinfo.getPayChannel())){
				cardChannel = new CardChannelForSand();
			}

			// For any unmatched code cardChannel stays null, so this call throws. That exception,
			// like any error from requestPkg, is caught and ends in an empty string.
			return cardChannel.requestPkg(orderinfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
