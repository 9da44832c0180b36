/*
 * Fluent builder for the card-detection Bundle. Each call switches one read option on, and create
 * writes all flags together with fixed key IDs.
 */
package com.qd.qdcode.deivce.liandi.A8;

import android.os.Bundle;

public class CardBuilder {
    /**
     * No method changes this, so every bundle carries the same kapId.
     */
    private int kapId = 2;
    private boolean supportMagCard;
    private boolean supportICCard;
    private boolean supportRFCard;
    private boolean encryptTrack;

    public CardBuilder() {
    }

    public CardBuilder magCard() {
        this.supportMagCard = true;
        return this;
    }

    public CardBuilder icCard() {
        this.supportICCard = true;
        return this;
    }

    public CardBuilder rfCard() {
        this.supportRFCard = true;
        return this;
    }

    public CardBuilder encryptTrack() {
        this.encryptTrack = true;
        return this;
    }

    /**
     * Builds a new Bundle on each call, so the builder can be reused; flags, once set, stay set.
     */
    public Bundle create() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("supportMagCard", this.supportMagCard);
        bundle.putBoolean("supportICCard", this.supportICCard);
        bundle.putBoolean("supportRFCard", this.supportRFCard);
        bundle.putBoolean("encryptTrack", this.encryptTrack);
        bundle.putInt("kapId", this.kapId);
        bundle.putInt("tdKeyId", 116);
        return bundle;
    }
}
