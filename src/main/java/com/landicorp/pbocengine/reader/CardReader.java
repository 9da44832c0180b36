/*
 * Puts the magnetic-stripe, contact IC and contactless readers behind one singleton, so a caller
 * can wait for any mix of card kinds at once. Kinds are chosen with a bit mask, and searchCard
 * starts one wrapped reader per set bit. The first reader to report, with a success or a failure,
 * stops the other two. The OnSearchListenerEx variant goes further: it powers up an inserted IC
 * card or activates a tapped contactless card before calling back. checkCard adds a timeout on top
 * of that variant, and each callback it forwards first cancels the pending timeout.
 */
package com.landicorp.pbocengine.reader;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.pbocengine.data.MagCardData;

/**
 * Card reader manager, search card and power on.
 */
public class CardReader {

    /**
     * Kind flags are single bits (magnetic 1, insert 2, contactless 4), and the other constants
     * are their OR combinations. For example, CARD_MAG_RF = 1 | 4 = 5 and CARD_ALL = 7.
     */
    public static final int CARD_NONE = 0;
    public static final int CARD_MAG = 1;
    public static final int CARD_INSERT = 2;
    public static final int CARD_MAG_INSERT = 3;
    public static final int CARD_RF = 4;
    public static final int CARD_MAG_RF = 5;
    public static final int CARD_INSERT_RF = 6;
    public static final int CARD_ALL = 7;

    /**
     * Fallback wait, in seconds, that startTimer uses when the caller passes zero or a negative
     * timeout.
     */
    private static final int CHECK_TIEMOUT = 30;

    private static final CardReader sInstance = new CardReader();

    /**
     * Each of the three wrapped readers is a singleton returned by its me() method, so there is
     * one shared search state per device.
     */
    private IMagCardReader magCardReader = IMagCardReader.me();
    private IICCardReader icCardReader = IICCardReader.me();
    private IRFCardReader rfCardReader = IRFCardReader.me();

    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread whichever thread
     * called checkCard.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The currently pending timeout, or null when none is scheduled.
     */
    private Runnable rTimeout;

    private CardReader() {
    }

    public static CardReader me() {
        return sInstance;
    }

    /**
     * The timer starts before the search, so a reader that reports immediately still finds a timer
     * to cancel. Each success and failure callback cancels the timer before forwarding to the
     * caller's listener.
     */
    public void checkCard(int kinds, int timeout, final OnCheckCardListener listener) {
        startTimer(timeout, listener);
        searchCard(kinds, new OnSearchListenerEx() {

            @Override
            public void onCardSwiped(MagCardData carddata) {
                stopTimer();
                listener.onCardSwiped(carddata);
            }

            @Override
            public void onCardPowerUp(int level, byte[] atr) {
                stopTimer();
                listener.onCardPowerUp(level, atr);
            }

            @Override
            public void onCardActivate(RFDriver rfDriver) {
                stopTimer();
                listener.onCardActivate(rfDriver);
            }

            @Override
            public void onMagCardFail(int errorCode, String msg) {
                stopTimer();
                listener.onMagCardFail(errorCode, msg);
            }

            @Override
            public void onICCardFail(int errorCode, String msg) {
                stopTimer();
                listener.onICCardFail(errorCode, msg);
            }

            @Override
            public void onRFCardFail(int errorCode, String msg) {
                stopTimer();
                listener.onRFCardFail(errorCode, msg);
            }
        });
    }

    /**
     * Cancels the timeout and stops all three readers, whichever of them were actually started.
     */
    public void stopCheckCard() {
        stopTimer();
        stopSearch();
    }

    /**
     * Any earlier timeout is removed first, so calling checkCard again replaces the old deadline
     * instead of adding a second one. Example: a timeout of 0 becomes 30 and is posted 30 * 1000 =
     * 30000 ms later.
     */
    private void startTimer(int timeout, final OnCheckCardListener listener) {
        stopTimer();
        rTimeout = new Runnable() {

            @Override
            public void run() {
                listener.onTimeout();
            }
        };
        timeout = timeout <= 0 ? CHECK_TIEMOUT : timeout;
        uiHandler.postDelayed(rTimeout, timeout * 1000);
    }

    private void stopTimer() {
        if (rTimeout != null) {
            uiHandler.removeCallbacks(rTimeout);
            rTimeout = null;
        }
    }

    /**
     * Each kind is tested as its own bit, so kinds 5 starts the magnetic and contactless searches
     * and leaves the IC reader idle. Results are reported raw: an inserted card is not powered and
     * a tapped card is not activated.
     */
    public void searchCard(int kinds, final OnSearchListener listener) {
        boolean magSearch = (kinds & CARD_MAG) != 0;
        boolean icSearch = (kinds & CARD_INSERT) != 0;
        boolean rfSearch = (kinds & CARD_RF) != 0;

        if (magSearch) {
            magCardReader.searchCard(new  IMagCardReader.OnSwipeListener() {

                @Override
                public void onCardSwiped(MagCardData card) {
                    // A swipe or a swipe failure stops the IC and contactless searches
                    // (CARD_INSERT_RF = 6), so only the first reader to answer reaches the
                    // listener.
                    stopSearch(CARD_INSERT_RF);
                    listener.onCardSwiped(card);
                }

                @Override
                public void onFail(int error, String msg) {
                    stopSearch(CARD_INSERT_RF);
                    listener.onSwipeFail(error, msg);
                }
            });
        }
        if (icSearch) {
            icCardReader.searchCard(new IICCardReader.OnInsertListener() {

                @Override
                public void onCardInsert() {
                    // An insert outcome stops the other two readers through CARD_MAG_RF = 5.
                    stopSearch(CARD_MAG_RF);
                    listener.onCardInsert();
                }

                @Override
                public void onFail(int error, String msg) {
                    stopSearch(CARD_MAG_RF);
                    listener.onInsertFail(error, msg);
                }
            });
        }

        if (rfSearch) {
            rfCardReader.searchCard(new IRFCardReader.OnPassListener() {

                @Override
                public void onCardPass(String cardType) {
                    // A contactless outcome stops the other two readers through CARD_MAG_INSERT =
                    // 3.
                    stopSearch(CARD_MAG_INSERT);
                    listener.onCardPass(cardType);
                }

                @Override
                public void onFail(int error, String msg) {
                    stopSearch(CARD_MAG_INSERT);
                    listener.onPassFail(error, msg);
                }
            });
        }
    }

    /**
     * Uses the same bit tests and cross-cancelling as the raw variant. Here, though, success on IC
     * or contactless goes on into power-up or activation, and only the outcome of that second step
     * reaches onCardPowerUp or onCardActivate.
     */
    public void searchCard(int kinds, final OnSearchListenerEx listener) {
        boolean magSearch = (kinds & CARD_MAG) != 0;
        boolean icSearch = (kinds & CARD_INSERT) != 0;
        boolean rfSearch = (kinds & CARD_RF) != 0;

        if (magSearch) {
            magCardReader.searchCard(new  IMagCardReader.OnSwipeListener() {
                @Override
                public void onCardSwiped(MagCardData card) {
                    stopSearch(CARD_INSERT_RF);
                    listener.onCardSwiped(card);
                }

                @Override
                public void onFail(int error, String msg) {
                    stopSearch(CARD_INSERT_RF);
                    listener.onMagCardFail(error, msg);
                }
            });
        }

        if (icSearch) {
            icCardReader.searchCard(new IICCardReader.OnInsertListener() {

                @Override
                public void onCardInsert() {
                    stopSearch(CARD_MAG_RF);
                    // A power-up failure arrives on onICCardFail, the same callback as a search
                    // failure. The error code tells them apart: IICCardReader uses 2 for search
                    // failures and 3 for power-up failures, with 99 and 100 for service faults in
                    // both.
                    icCardReader.powerUp(new IICCardReader.OnPowerUpListener() {

                        @Override
                        public void onCardPowerUp(int level, byte[] atr) {
                            listener.onCardPowerUp(level, atr);
                        }

                        @Override
                        public void onFail(int error, String msg) {
                            listener.onICCardFail(error, msg);
                        }
                    });
                }

                @Override
                public void onFail(int error, String msg) {
                    stopSearch(CARD_MAG_RF);
                    listener.onICCardFail(error, msg);
                }
            });
        }

        if (rfSearch) {
            rfCardReader.searchCard(new IRFCardReader.OnPassListener() {

                @Override
                public void onCardPass(String cardType) {
                    stopSearch(CARD_MAG_INSERT);
                    // The type string from the search, TYPEB or PRO, is passed straight to
                    // activation. Activation failures also arrive on onRFCardFail: IRFCardReader
                    // reports code 4 for search failures and 5 for activation failures.
                    rfCardReader.activate(cardType, new IRFCardReader.OnActivateListener() {

                        @Override
                        public void onCardActivate(RFDriver rfDriver) {
                            listener.onCardActivate(rfDriver);
                        }

                        @Override
                        public void onFail(int error, String msg) {
                            listener.onRFCardFail(error, msg);
                        }
                    });
                }

                @Override
                public void onFail(int error, String msg) {
                    stopSearch(CARD_MAG_INSERT);
                    listener.onRFCardFail(error, msg);
                }
            });
        }
    }

    /**
     * Stops only the readers whose bits are set in kinds. The search callbacks use this to cancel
     * the readers that did not answer.
     */
    public void stopSearch(int kinds) {
        boolean magSearch = (kinds & CARD_MAG) != 0;
        boolean icSearch = (kinds & CARD_INSERT) != 0;
        boolean rfSearch = (kinds & CARD_RF) != 0;

        if (magSearch) {
            magCardReader.stopSearch();
        }
        if (icSearch) {
            icCardReader.stopSearch();
        }
        if (rfSearch) {
            rfCardReader.stopSearch();
        }
    }

    /**
     * Stops all three readers unconditionally, whether or not a search was started on each.
     */
    public void stopSearch() {
        magCardReader.stopSearch();
        icCardReader.stopSearch();
        rfCardReader.stopSearch();
    }

    /**
     * Powers up an already inserted IC card without searching, and forwards the result unchanged.
     */
    public void powerUpCard(final OnPowerUpListener listener) {
        icCardReader.powerUp(new IICCardReader.OnPowerUpListener() {

            @Override
            public void onCardPowerUp(int errorCode, byte[] atr) {
                listener.onCardPowerUp(errorCode, atr);
            }

            @Override
            public void onFail(int error, String msg) {
                listener.onFail(error, msg);
            }
        });
    }

    public void powerDownCard() {
        icCardReader.powerDown();
    }

    /**
     * Activates a contactless card whose type came from a raw search result. IRFCardReader maps
     * TYPEB to its CPU driver before activating.
     */
    public void activateCard(String cardType, final OnActivateListener listener) {
        rfCardReader.activate(cardType, new IRFCardReader.OnActivateListener() {

            @Override
            public void onCardActivate(RFDriver rfDriver) {
                listener.onCardActivate(rfDriver);
            }

            @Override
            public void onFail(int error, String msg) {
                listener.onFail(error, msg);
            }
        });
    }

    /**
     * Halts the driver obtained by the most recent activation. IRFCardReader does nothing when it
     * holds no driver, and clears the driver after a successful halt.
     */
    public void haltCard() {
        rfCardReader.halt();
    }

    /**
     * Builds a kinds mask for searchCard or checkCard. For example, mag true, ic false and rf true
     * give 1 | 4 = 5, which is CARD_MAG_RF.
     */
    public static int makeCardOption(boolean mag, boolean ic, boolean rf) {
        int option = CARD_NONE;

        if (mag) {
            option |= CARD_MAG;
        }
        if (ic) {
            option |= CARD_INSERT;
        }
        if (rf) {
            option |= CARD_RF;
        }

        return option;
    }

    /**
     * Callback when active contactless rf card.
     */
    public interface OnActivateListener {
        /**
         * Active success.
         *
         * @param rfDriver rf card driver
         */
        void onCardActivate(RFDriver rfDriver);

        /**
         * Failed to activate card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onFail(int error, String msg);
    }

    /**
     * Callback when search card failed or sucess.
     */
    public interface OnSearchListener {
        /**
         * Magnetic stripe card swiped.
         *
         * @param card card infomation
         */
        void onCardSwiped(MagCardData card);

        /**
         * IC card is inserted.
         */
        void onCardInsert();

        /**
         * Near field card is passed.
         *
         * @param cardType card type
         */
        void onCardPass(String cardType);

        /**
         * Failed to search magnetic stripe card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onSwipeFail(int error, String msg);

        /**
         * Failed to search IC card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onInsertFail(int error, String msg);

        /**
         * Failed to search rf card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onPassFail(int error, String msg);
    }

    /**
     * Callback when search card failed or sucess.
     */
    public interface OnSearchListenerEx {
        /**
         * Magnetic stripe card swiped.
         *
         * @param card card infomation
         */
        void onCardSwiped(MagCardData card);

        /**
         * IC card power up.
         *
         * @param level card type
         * @param atr   card atr
         */
        void onCardPowerUp(int level, byte[] atr);

        /**
         * NFC card activated.
         *
         * @param rfDriver NFC driver
         */
        void onCardActivate(RFDriver rfDriver);

        /**
         * Failed to search magnetic stripe card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onMagCardFail(int error, String msg);

        /**
         * Failed to search IC card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onICCardFail(int error, String msg);

        /**
         * Failed to search rf card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onRFCardFail(int error, String msg);
    }

    /**
     * Callback when search card failed or sucess.
     */
    public interface OnCheckCardListener extends OnSearchListenerEx {

        /**
         * Called on the main thread when the deadline set by checkCard passes with no result
         * forwarded. It does not stop the search.
         */
        void onTimeout();
    }

    /**
     * Callback when IC card power.
     */
    public interface OnPowerUpListener {
        /**
         * Card powerup.
         *
         * @param level card type
         * @param atr   card atr
         */
        void onCardPowerUp(int level, byte[] atr);

        /**
         * Failed to power up card.
         *
         * @param error error code
         * @param msg   error msg
         */
        void onFail(int error, String msg);
    }
}
