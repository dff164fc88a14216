/*
 * Stand-in for the BASSmix add-on of the native BASS audio library, which is not served to this
 * build. There is no sound device and no mixing: a mixer takes one decoding source at a time and
 * its position and length follow that source. When the source ends the mixer's END syncs fire and
 * it keeps running, so a new source can be added from the sync.
 */
package com.un4seen.bass;

public class BASSmix {

    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        if (freq <= 0 || chans <= 0) return 0;
        synchronized (BASS.lock) {
            return BASS.register(new BASS.Chan(BASS.MIXER, freq, chans, flags));
        }
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        synchronized (BASS.lock) {
            BASS.Chan m = BASS.chan(handle);
            BASS.Chan s = BASS.chan(channel);
            // Unlike BASSmix, where a mixer can hold many sources at once, this stub refuses a
            // second source until the first is removed, and it ignores the flags argument.
            if (m == null || m.kind != BASS.MIXER || m.source != null || s == null || !s.decode
                    || s.consumer != null || s.kind == BASS.RECORD) {
                return false;
            }
            m.source = s;
            s.consumer = m;
            return true;
        }
    }

    public static boolean BASS_Mixer_ChannelRemove(int handle) {
        synchronized (BASS.lock) {
            BASS.Chan s = BASS.chan(handle);
            return s != null && s.consumer != null && s.consumer.kind == BASS.MIXER && BASS.unlink(s);
        }
    }

    public static boolean BASS_Mixer_ChannelRemoveSync(int handle, int sync) {
        synchronized (BASS.lock) {
            BASS.Chan c = BASS.chan(handle);
            if (c == null) return false;
            for (BASS.Sync s : c.syncs) {
                if (s.handle == sync) {
                    s.cancelled = true;
                    c.syncs.remove(s);
                    return true;
                }
            }
            return false;
        }
    }
}
