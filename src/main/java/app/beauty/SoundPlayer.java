/*
 * Plays short sounds from app resources through a SoundPool holding one stream at a time. load
 * puts a resource into the pool and records the pool's sound ID under the resource ID, which
 * unload and play then look up. Errors are printed and swallowed.
 */
package app.beauty;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundPlayer {

    // ~ Fields ----------------------------------------------------------------------------------------------------

    public final Context context;
    public final android.media.SoundPool soundPool;
    public final SparseIntArray soundIds = new SparseIntArray();

    // ~ Constructors ----------------------------------------------------------------------------------------------

    public SoundPlayer(Context context) {
        this.context = context;
        // At most one stream on the ring stream, so starting a sound can stop one already playing.
        soundPool = new android.media.SoundPool(1, AudioManager.STREAM_RING, 0);
    }

    // ~ Methods ---------------------------------------------------------------------------------------------------

    public void load(int soundResId) {
        try {
            soundIds.put(soundResId, soundPool.load(context, soundResId, 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void unload(int soundResId) {
        try {
            Integer i = soundIds.get(soundResId);
            if (i != null) {
                soundPool.unload(i.intValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void play(int soundResId, float volume) {
        try {
            Integer i = soundIds.get(soundResId);
            if (i != null) {
                // Same volume on both channels, priority 0, no loop, normal rate.
                soundPool.play(i.intValue(), volume, volume, 0, 0, 1.0f);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
