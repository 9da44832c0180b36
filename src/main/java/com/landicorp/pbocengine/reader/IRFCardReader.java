package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;

/**
 * Contactless rf card read manager.
 */
public class IRFCardReader {

    private static final IRFCardReader sInstance = new IRFCardReader();

    private RFCardReader rfReader;
    /**
     * Kept by activate for halt(); replaced on every activate call.
     */
    private RFDriver rfDriver;

    private IRFCardReader() {
        rfReader = RFCardReader.getInstance();
    }

    public static IRFCardReader me() {
        return sInstance;
    }

    /**
     * Wait user to place card.
     *
     * @param listener place card listener
     */
    public void searchCard(final OnPassListener listener) {
        // A null listener starts no search and produces no callback.
        if (listener == null) {
            return;
        }
        try {
            rfReader.searchCard(new RFCardReader.OnSearchListener() {

                @Override
                public void onCardPass(int cardType) {
                    // Only card type 5 is reported as TYPEB, everything else as PRO
                    String type;
                    switch (cardType) {
                        case 5:
                            type = "TYPEB";
                            break;
                        default:
                            type = "PRO";
                            break;
                    }
                    // The string passed on is what activate later expects: "TYPEB" is mapped to
                    // "CPU" there, and "PRO" is used as the driver name unchanged.
                    listener.onCardPass(type);
                }

                @Override
                public void onFail(int error) {
                    // All search failures use code 4; the raw error only selects the message.
                    listener.onFail(4, getDescription(error));
                }

                @Override
                public void onCrash() {
                    listener.onFail(99, "设备服务异常");
                }
            });
        } catch (RequestException e) {
            e.printStackTrace();
            listener.onFail(100, "设备服务出错");
        }
    }

    /**
     * Stop rf card searching.
     */
    public void stopSearch() {
        try {
            rfReader.stopSearch();
        } catch (RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Activate rf card after card placed.
     *
     * @param cardtype card type
     * @param listener active listener
     */
    public void activate(String cardtype, final OnActivateListener listener) {
        // cardtype must not be null; only RequestException is caught and turned into code 100.
        try {
            // Any string other than "TYPEB", including "PRO", goes to the reader unchanged as the
            // driver name.
            if (cardtype.equals("TYPEB")) {
                cardtype = "CPU";
            }
            // Stored before the activation result arrives, so halt() works on it even if
            // activation later fails.
            rfDriver = rfReader.getDriver(cardtype);
            rfReader.activate(cardtype, new RFCardReader.OnActiveListener() {

                @Override
                public void onCardActivate(RFDriver driver) {
                    listener.onCardActivate(driver);
                }

                @Override
                public void onActivateError(int error) {
                    // Activation errors and unsupported cards both report code 5; the raw error is
                    // dropped.
                    listener.onFail(5, "卡片激活失败");
                }

                @Override
                public void onUnsupport(String cardType) {
                    listener.onFail(5, "卡片不支持");
                }

                @Override
                public void onCrash() {
                    listener.onFail(99, "设备服务异常");
                }
            });
        } catch (RequestException e) {
            e.printStackTrace();
            listener.onFail(100, "设备服务出错");
        }
    }

    /**
     * Halt rf card.
     */
    public void halt() {
        // A no-op when no driver is held. If halt throws, the driver is kept so a later call can
        // retry.
        if (rfDriver != null) {
            try {
                rfDriver.halt();
                rfDriver = null;
            } catch (RequestException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turn off all rf leds.
     */
    public void turnOffLedAll() {

        rfReader.turnOffLed(0);
        rfReader.turnOffLed(1);
        rfReader.turnOffLed(2);
        rfReader.turnOffLed(3);
    }

    /**
     * Any code not listed maps to the generic message.
     */
    private static String getDescription(int error) {
        String desc;
        switch (error) {
            case 162:
                desc = "通信错误";
                break;

            case 163:
                desc = "卡片返回数据不符合规范要求";
                break;

            case 167:
                desc = "超时无响应";
                break;

            case 179:
                desc = "Pro卡或者TypeB卡未激活";
                break;

            case 164:
                desc = "感应区内多卡存在";
                break;

            default:
                desc = "未知错误";
                break;
        }
        return desc;
    }

    /**
     * Callback when place rf card.
     */
    public interface OnPassListener {
        /**
         * Card place success.
         *
         * @param cardType card type
         */
        void onCardPass(String cardType);

        /**
         * Failed to place rf card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onFail(int error, String msg);
    }

    /**
     * Callback when active rf card.
     */
    public interface OnActivateListener {
        /**
         * Card activate success.
         *
         * @param driver rf driver
         */
        void onCardActivate(RFDriver driver);

        /**
         * Failed to activate rf card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onFail(int error, String msg);
    }
}
