/*
 * Wraps the platform magnetic-stripe reader as a singleton that waits for one swipe. It turns the
 * raw track strings into a MagCardData, or into a numbered failure with a text message. A swipe is
 * accepted only if track 2 contains a separator, and TrackUtil cuts the card number, service code
 * and expiry from track 2.
 */
package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.pbocengine.data.MagCardData;

/**
 * Magnetic stripe card read manager.
 */
public class IMagCardReader {

    private static final IMagCardReader sInstance = new IMagCardReader();

    private MagCardReader magReader;

    private IMagCardReader() {
        magReader = MagCardReader.getInstance();
    }

    public static IMagCardReader me() {
        return sInstance;
    }

    /**
     * Wait user to swipe card.
     *
     * @param listener swipe card listener
     */
    public void searchCard(final OnSwipeListener listener) {
        // A null listener makes the call a silent no-op, and no search is started.
        if (listener == null) {
            return;
        }
        try {
            magReader.enableTrack((byte) 0x07);
            magReader.searchCard(new MagCardReader.OnSearchListener() {

                @Override
                public void onCardStriped(boolean[] state, String[] data) {
                    // A track whose read-state flag is false is stored as an empty string rather
                    // than whatever the data array holds.
                    String track1 = state[0] ? data[0] : "";
                    String track2 = state[1] ? data[1] : "";
                    String track3 = state[2] ? data[2] : "";

                    // Track 1 and track 3 are not checked. A track 2 without '=' or 'D', including
                    // an empty one, is reported as failure code 1, the same code used for reader
                    // errors.
                    if (!TrackUtil.isValidCard(track2)) {
                        listener.onFail(1, "磁道数据非法");
                        return;
                    }

                    MagCardData card = new MagCardData();
                    card.setTrack1(track1);
                    card.setTrack2(track2);
                    card.setTrack3(track3);
                    card.setPAN(TrackUtil.getCardNo(track2));
                    card.setServiceCode(TrackUtil.getServiceCode(track2));
                    card.setExpireDate(TrackUtil.getExpireDate(track2));
                    listener.onCardSwiped(card);
                }

                @Override
                public boolean checkValid(int[] tracklen, String[] tracksdata) {
                    // Accepts every read at the library level; validity is decided afterwards in
                    // onCardStriped.
                    return true;
                }

                @Override
                public void onFail(int error) {
                    // Reader errors map to code 1 with a message from getDescription. Service
                    // crashes use 99 and request exceptions use 100, matching the other reader
                    // wrappers.
                    listener.onFail(1, getDescription(error));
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
     * Stop swipe card searching.
     */
    public void stopSearch() {
        try {
            magReader.stopSearch();
        } catch (RequestException e) {
            e.printStackTrace();
        }
    }

    public void setLRCCheckEnable(boolean enable) {
        magReader.setLRCCheckEnabled(enable);
    }

    /**
     * Only three reader codes have their own message; any other code falls to the generic default.
     */
    private static String getDescription(int error) {
        String desc;
        switch (error) {
            case 3:
                desc = "需要重试";
                break;
            case 65281:
                desc = "磁道或数据校验不过";
                break;
            case 2:
                desc = "空卡";
                break;
            default:
                desc = "未知错误";
                break;
        }
        return desc;
    }

    /**
     * Callback when swipe card.
     */
    public interface OnSwipeListener {
        /**
         * Card swiped.
         *
         * @param card card infomation
         */
        void onCardSwiped(MagCardData card);

        /**
         * Failed to swipe card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onFail(int error, String msg);
    }
}
