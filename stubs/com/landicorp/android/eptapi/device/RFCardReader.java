// Stand-in for the A8 contactless reader. A run holds a card to the field with tap(IcCard) and
// takes it away with remove(); a search hears of it on the main thread, activate opens it.
package com.landicorp.android.eptapi.device;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.card.IcCard;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.exception.RequestException;

public class RFCardReader {
    private static final RFCardReader INSTANCE = new RFCardReader();
    /** Card type reported for an ISO 14443 type A CPU card. */
    public static final int TYPE_PRO = 1;
    /** Activation found no card in the field. */
    public static final int ERROR_NO_CARD = 167;

    private IcCard card;
    private OnSearchListener searching;
    private RFCpuCardDriver active;
    private final boolean[] leds = new boolean[4];

    public static RFCardReader getInstance() {
        return INSTANCE;
    }

    public synchronized void searchCard(OnSearchListener listener) throws RequestException {
        DeviceService.checkLogin();
        searching = listener;
        if (card != null) {
            fire();
        }
    }

    public synchronized void stopSearch() throws RequestException {
        searching = null;
    }

    /** "PRO" and "CPU" name the CPU card driver; other names have no driver. */
    public synchronized RFDriver getDriver(String name) throws RequestException {
        DeviceService.checkLogin();
        if (!"PRO".equals(name) && !"CPU".equals(name)) {
            return null;
        }
        if (active == null || active.getCard() == null) {
            active = new RFCpuCardDriver(null);
        }
        return active;
    }

    public void activate(final String name, final OnActiveListener listener) throws RequestException {
        DeviceService.checkLogin();
        final RFCpuCardDriver driver;
        synchronized (this) {
            driver = card == null ? null : new RFCpuCardDriver(card);
            if (driver != null && ("PRO".equals(name) || "CPU".equals(name))) {
                active = driver;
                leds[0] = true;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!"PRO".equals(name) && !"CPU".equals(name)) {
                    listener.onUnsupport(name);
                } else if (driver == null) {
                    listener.onActivateError(ERROR_NO_CARD);
                } else {
                    listener.onCardActivate(driver);
                }
            }
        });
    }

    public synchronized void turnOffLed(int index) {
        if (index >= 0 && index < leds.length) {
            leds[index] = false;
        }
    }

    public synchronized void tap(IcCard card) {
        this.card = card;
        if (searching != null) {
            fire();
        }
    }

    public synchronized void remove() {
        card = null;
        active = null;
    }

    /** The card activated in the field, or null. */
    public synchronized IcCard getActiveCard() {
        return active == null ? null : active.getCard();
    }

    private void fire() {
        final OnSearchListener l = searching;
        searching = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onCardPass(TYPE_PRO);
            }
        });
    }

    public interface OnSearchListener {
        void onCardPass(int cardType);

        void onFail(int error);

        void onCrash();
    }

    public interface OnActiveListener {
        void onCardActivate(RFDriver driver);

        void onActivateError(int error);

        void onUnsupport(String cardType);

        void onCrash();
    }
}
