/*
 * Stand-in for the BASS_FX add-on of the native BASS audio library, which is not served to this
 * build. There is no sound device and no signal processing: a tempo stream follows the position
 * and length of its source (BASS_ATTRIB_TEMPO changes the pace its clock runs at), and the effect
 * structs below are only kept per effect handle by BASS.BASS_FXSetParameters.
 */
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
    public static final int BASS_BFX_CHANALL = -1;
    public static final int BASS_BFX_BQF_LOWSHELF = 1;
    public static final int BASS_BFX_BQF_HIGHSHELF = 2;
    public static final int BASS_BFX_BQF_PEAKINGEQ = 3;

    public static class BASS_BFX_PEAKEQ {
        public int lBand;
        public float fBandwidth;
        public float fQ;
        public float fCenter;
        public float fGain;
        public int lChannel;
    }

    public static class BASS_BFX_BQF {
        public int lFilter;
        public float fCenter;
        public float fGain;
        public float fBandwidth;
        public float fS;
        public int lChannel;
    }

    public static class BASS_BFX_COMPRESSOR2 {
        public float fGain;
        public float fThreshold;
        public float fRatio;
        public float fAttack;
        public float fRelease;
    }

    public static class BASS_BFX_VOLUME {
        public int lChannel;
        public float fVolume;
    }

    public static class BASS_BFX_AUTOWAH {
        public float fFeedback;
    }

    public static class BASS_BFX_DAMP {
        public float fTarget;
        public float fQuiet;
        public float fRate;
        public float fGain;
        public float fDelay;
        public int lChannel;
    }

    // Links a new tempo stream to a source that is not already used by a tempo stream or mixer.
    public static int BASS_FX_TempoCreate(int chan, int flags) {
        synchronized (BASS.lock) {
            BASS.Chan s = BASS.chan(chan);
            // Unlike BASS_FX, which fails unless the source is a decoding channel, this stub
            // accepts a source without checking its decode flag.
            if (s == null || s.consumer != null || s.kind == BASS.RECORD) return 0;
            BASS.Chan t = new BASS.Chan(BASS.TEMPO, s.freq, s.chans, 0);
            t.source = s;
            t.freeSource = (flags & BASS_FX_FREESOURCE) != 0;
            s.consumer = t;
            return BASS.register(t);
        }
    }
}
