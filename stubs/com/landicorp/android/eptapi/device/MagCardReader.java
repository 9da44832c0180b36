// Stand-in for the A8 magnetic stripe reader. A run swipes a card with swipe(t1, t2, t3); a search
// in progress gets the enabled tracks on the main thread.
package com.landicorp.android.eptapi.device;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.RequestException;

public class MagCardReader {
    private static final MagCardReader INSTANCE = new MagCardReader();
    /** Reported when the reader's own check of the tracks refuses the swipe. */
    public static final int ERROR_RETRY = 3;

    private OnSearchListener searching;
    private byte trackMask = 0x07;
    private boolean lrcCheck = true;

    public static MagCardReader getInstance() {
        return INSTANCE;
    }

    public synchronized void enableTrack(byte mask) throws RequestException {
        DeviceService.checkLogin();
        trackMask = mask;
    }

    public synchronized void setLRCCheckEnabled(boolean enabled) {
        lrcCheck = enabled;
    }

    public synchronized void searchCard(OnSearchListener listener) throws RequestException {
        DeviceService.checkLogin();
        searching = listener;
    }

    public synchronized void stopSearch() throws RequestException {
        searching = null;
    }

    /**
     * A swipe; a null or empty track counts as unreadable. Returns false when no search was
     * running, so the swipe went unseen.
     */
    public synchronized boolean swipe(String track1, String track2, String track3) {
        if (searching == null) {
            return false;
        }
        final OnSearchListener l = searching;
        searching = null;
        String[] raw = {track1, track2, track3};
        final boolean[] state = new boolean[3];
        final String[] data = new String[3];
        final int[] lens = new int[3];
        for (int i = 0; i < 3; i++) {
            boolean enabled = (trackMask & (1 << i)) != 0;
            state[i] = enabled && raw[i] != null && !raw[i].isEmpty() && (!lrcCheck || isTrackText(raw[i]));
            data[i] = state[i] ? raw[i] : "";
            lens[i] = data[i].length();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!state[0] && !state[1] && !state[2]) {
                    l.onFail(2);
                } else if (!l.checkValid(lens, data)) {
                    l.onFail(ERROR_RETRY);
                } else {
                    l.onCardStriped(state, data);
                }
            }
        });
        return true;
    }

    /** Track text the reader can decode: digits, separators and the card's field letters. */
    private static boolean isTrackText(String t) {
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    public interface OnSearchListener {
        void onCardStriped(boolean[] state, String[] data);

        boolean checkValid(int[] trackLen, String[] tracks);

        void onFail(int error);

        void onCrash();
    }
}
