package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.exception.RequestException;

/**
 * IC card read manager, search card and power on.
 */
public class IICCardReader {

    /**
     * Singleton; the device reader and CPU driver are looked up once when the class loads.
     */
    private static final IICCardReader sInstance = new IICCardReader();

    private InsertCardReader icReader;
    private InsertCpuCardDriver cpuDriver;

    private IICCardReader() {
        icReader = InsertCardReader.getInstance();
        // Every powerUp and powerDown uses this one driver, looked up once by the name "CPU".
        cpuDriver = (InsertCpuCardDriver) icReader.getDriver("CPU");
    }

    public static IICCardReader me() {
        return sInstance;
    }

    /**
     * Wait user to insert IC card.
     *
     * @param listener insert listener
     */
    public void searchCard(final OnInsertListener listener) {
        // A null listener throws here, whereas the magnetic and RF readers silently return.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        try {
            icReader.searchCard(new InsertCardReader.OnSearchListener() {

                @Override
                public void onCardInsert() {
                    listener.onCardInsert();
                }

                @Override
                public void onFail(int error) {
                    // Search failures are reported with code 2 and the raw device error only picks
                    // the message. 99 means a device service crash, and 100 a request exception at
                    // call time.
                    listener.onFail(2, getDescription(error));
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
     * Stop search card.
     */
    public void stopSearch() {
        // Request errors are only logged; the caller gets no signal that stopping failed.
        try {
            icReader.stopSearch();
        } catch (RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Power up IC card.
     *
     * @param listener powerup listener
     */
    public void powerUp(final OnPowerUpListener listener) {
        try {
            cpuDriver.powerup(new InsertCpuCardDriver.OnPowerupListener() {

                @Override
                public void onPowerup(int level, byte[] atr) {
                    listener.onCardPowerUp(level, atr);
                }

                @Override
                public void onFail(int error) {
                    // Every power-up failure gets code 3 and the same message; the raw error is
                    // dropped.
                    listener.onFail(3, "IC卡上电失败");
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
     * IC card power down.
     */
    public void powerDown() {
        // As with stopSearch, a failed power-down is only logged.
        try {
            cpuDriver.powerdown();
        } catch (RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a device error into a message; any code not listed gets the generic message.
     */
    private static String getDescription(int error) {
        String desc;
        switch (error) {
            case 143:
                desc = "检测卡失败";
                break;

            case 138:
                desc = "检测卡片超时";
                break;
            default:
                desc = "未知错误";
                break;
        }
        return desc;
    }

    /**
     * Callback when user insert ic card.
     */
    public interface OnInsertListener {
        /**
         * IC card is inserted.
         */
        void onCardInsert();

        /**
         * Failed to insert IC card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onFail(int error, String msg);
    }

    /**
     * Callback when IC card power up.
     */
    public interface OnPowerUpListener {
        /**
         * IC card power up.
         *
         * @param level card type
         * @param atr   card atr return code
         */
        void onCardPowerUp(int level, byte[] atr);

        /**
         * Failed to power up IC card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onFail(int error, String msg);
    }
}
