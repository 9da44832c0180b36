/*
 * Plays short sounds through one lazily built SoundPool behind a singleton. A beep maps the
 * resource id to a cached sound id, loading it on first use; if loading has finished it plays at
 * once, otherwise the request is parked and the load-complete callback plays it. beep,
 * releaseBeeper and the callback all lock the instance, and releaseBeeper drops the pool and all
 * maps so the next beep starts over.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.cylalix.smartpos.tysmartposapi.R;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.modules.beeper.BeeperDevice;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 蜂鸣器：用 SoundPool 播放声音资源（默认 raw/beep），资源首次使用时加载，加载完成后播放
 */
public class BeeperDeviceImpl extends BasePos implements BeeperDevice {
    private final String TAG = "BeeperDeviceImpl";
    private static BeeperDeviceImpl beeperDevice;
    private SoundPool mSoundPool;
    /**
     * 资源id -> SoundPool 声音id
     */
    private final Map<Integer, Integer> mSounds = new HashMap<>();
    /**
     * Sound ids whose load reported status 0; only these are played directly by beep.
     */
    private final Set<Integer> mLoaded = new HashSet<>();
    /**
     * 尚未加载完成的声音id -> 待播放参数 {loop, rate, voice}
     */
    private final Map<Integer, float[]> mPending = new HashMap<>();

    private BeeperDeviceImpl() {
    }

    public static BeeperDeviceImpl getInstance() {
        if (beeperDevice == null) {
            synchronized (BeeperDeviceImpl.class) {
                if (beeperDevice == null) {
                    beeperDevice = new BeeperDeviceImpl();
                }
            }
        }
        return beeperDevice;
    }

    @Override
    public void beep() {
        // Default sound with loop 0 (play once), normal rate and full volume.
        beep(R.raw.beep, 0, 1.0f, 1.0f);
    }

    @Override
    public void beep(int loop, float rate, float voice) {
        beep(R.raw.beep, loop, rate, voice);
    }

    /**
     * @param sourceId 声音资源id
     * @param loop     重复次数（0 播放一次，-1 循环）
     * @param rate     播放速率 0.5~2.0
     * @param voice    音量 0.0~1.0
     */
    @Override
    public synchronized void beep(int sourceId, int loop, float rate, float voice) {
        if (mSoundPool == null) {
            // At most one stream plays at a time from this pool.
            mSoundPool = new SoundPool.Builder().setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                    .build();
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // The callback touches mLoaded and mPending, so it takes the same lock as beep
                    // and releaseBeeper.
                    synchronized (BeeperDeviceImpl.this) {
                        // On a failed load the id never enters mLoaded and its pending entry
                        // stays, so later beeps for that resource keep queuing without playing.
                        if (status != 0) {
                            TYLog.e(TAG, "load sound failed : " + sampleId);
                            return;
                        }
                        mLoaded.add(sampleId);
                        float[] p = mPending.remove(sampleId);
                        if (p != null) {
                            // Unpacks {loop, rate, voice}: the volume goes to both channels and
                            // loop is cast back to int.
                            soundPool.play(sampleId, p[2], p[2], 1, (int) p[0], p[1]);
                        }
                    }
                }
            });
        }
        Integer soundId = mSounds.get(sourceId);
        if (soundId == null) {
            // Each resource loads once per pool; the returned id is what the callback later
            // reports as sampleId.
            soundId = mSoundPool.load(getContext(), sourceId, 1);
            mSounds.put(sourceId, soundId);
        }
        if (mLoaded.contains(soundId)) {
            mSoundPool.play(soundId, voice, voice, 1, loop, rate);
        } else {
            // put replaces an earlier pending request for the same id: two beeps before loading
            // ends give one playback using the second call's parameters.
            mPending.put(soundId, new float[]{loop, rate, voice});
        }
    }

    @Override
    public synchronized void releaseBeeper() {
        if (mSoundPool != null) {
            mSoundPool.release();
            // Nulled so the next beep builds a fresh pool; the maps are cleared because their ids
            // belonged to the released pool.
            mSoundPool = null;
        }
        mSounds.clear();
        mLoaded.clear();
        mPending.clear();
    }
}
