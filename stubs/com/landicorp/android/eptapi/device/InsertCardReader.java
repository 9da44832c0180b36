// Stand-in for the A8 contact (insert) card reader. A run puts a card in with insert(IcCard) and
// takes it out with remove(); a search in progress hears of an inserted card on the main thread.
package com.landicorp.android.eptapi.device;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.card.IcCard;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.exception.RequestException;

public class InsertCardReader {
    private static final InsertCardReader INSTANCE = new InsertCardReader();

    private final InsertCpuCardDriver cpuDriver = new InsertCpuCardDriver(this);
    private IcCard card;
    private OnSearchListener searching;

    public static InsertCardReader getInstance() {
        return INSTANCE;
    }

    /** Only the "CPU" driver exists for the contact slot. */
    public InsertCpuCardDriver getDriver(String name) {
        return "CPU".equals(name) ? cpuDriver : null;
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

    public synchronized void insert(IcCard card) {
        this.card = card;
        if (searching != null) {
            fire();
        }
    }

    public synchronized void remove() {
        card = null;
        cpuDriver.cardRemoved();
    }

    public synchronized IcCard getCard() {
        return card;
    }

    private void fire() {
        final OnSearchListener l = searching;
        searching = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onCardInsert();
            }
        });
    }

    public interface OnSearchListener {
        void onCardInsert();

        void onFail(int error);

        void onCrash();
    }
}
