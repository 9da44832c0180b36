// Stand-in for the A8 contact CPU card driver: powers the card in the slot up and down.
package com.landicorp.android.eptapi.card;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.exception.RequestException;

public class InsertCpuCardDriver {
    /** Reported when power-up finds no card in the slot. */
    public static final int ERROR_NO_CARD = 143;

    private final InsertCardReader reader;
    private IcCard powered;

    public InsertCpuCardDriver(InsertCardReader reader) {
        this.reader = reader;
    }

    public void powerup(final OnPowerupListener listener) throws RequestException {
        DeviceService.checkLogin();
        final IcCard card = reader.getCard();
        synchronized (this) {
            powered = card;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card == null) {
                    listener.onFail(ERROR_NO_CARD);
                } else {
                    // level 1: T=1 protocol
                    listener.onPowerup(1, card.getAtr());
                }
            }
        });
    }

    public synchronized void powerdown() throws RequestException {
        DeviceService.checkLogin();
        powered = null;
    }

    /** The card left the slot. */
    public synchronized void cardRemoved() {
        powered = null;
    }

    /** The card powered up in the slot, or null. */
    public synchronized IcCard getPoweredCard() {
        return powered;
    }

    public interface OnPowerupListener {
        void onPowerup(int level, byte[] atr);

        void onFail(int error);

        void onCrash();
    }
}
