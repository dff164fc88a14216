/*
 * Stand-in for the native BASS audio library, which is not served to this build. There is no
 * sound device, so nothing is heard, but the bookkeeping is real: streams open real files (the
 * length comes from the WAV header or from jaudiotagger) or a WAV held in memory, a playing
 * stream's position moves on with wall time, END syncs fire on a clock thread of this class,
 * attributes and effect parameters are kept per handle, and recording hands silent 16-bit PCM
 * (there is no microphone) to the RECORDPROC at real-time pace. Only what the app calls is here.
 */
package com.un4seen.bass;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

public class BASS {
    public static final int BASS_POS_BYTE = 0;
    // The caller's "decoding mixer" passes 0x210000, so decoding is bit 0x200000.
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_SYNC_END = 1;
    public static final int BASS_SYNC_ONETIME = 0x40000000;
    public static final int BASS_ATTRIB_PAN = 1;
    public static final int BASS_FX_DX8_CHORUS = 1;
    public static final int BASS_FX_DX8_ECHO = 2;
    public static final int BASS_FX_DX8_FLANGER = 3;
    public static final int BASS_FX_DX8_REVERB = 4;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
    }

    public static class BASS_DX8_CHORUS {
        public float fFeedback;
    }

    public static class BASS_DX8_ECHO {
        public float fFeedback;
    }

    public static class BASS_DX8_FLANGER {
        public float fFeedback;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    public static class Utils {
        public static int LOWORD(int n) {
            return n & 0xffff;
        }

        public static int HIWORD(int n) {
            return (n >>> 16) & 0xffff;
        }
    }

    // What BASS_ChannelIsActive returns; the caller only tests for "not stopped".
    private static final int ACTIVE_STOPPED = 0;
    private static final int ACTIVE_PLAYING = 1;
    private static final int ACTIVE_PAUSED = 2;

    static final int STREAM = 0, MIXER = 1, TEMPO = 2, RECORD = 3;

    static final class Chan {
        int handle;
        final int kind, freq, chans;
        final boolean decode;
        int state = ACTIVE_STOPPED;
        File file;              // file streams: the file, for TAGS
        ByteBuffer pcm;         // WAV streams: the data chunk, for levels
        int bits, block;        // WAV streams: bits per sample, bytes per frame
        double pos, len;        // streams and recordings: position and length in seconds
        boolean ended;          // the end of this stream has been reached and reported
        int level;              // recordings: level of the last buffer
        Chan source, consumer;  // tempo or mixer -> its source, and back
        boolean freeSource;
        Thread recorder;
        final Map<Integer, Float> attribs = new HashMap<>();
        final List<Sync> syncs = new ArrayList<>();

        Chan(int kind, int freq, int chans, int flags) {
            this.kind = kind;
            this.freq = freq;
            this.chans = chans;
            this.decode = (flags & BASS_STREAM_DECODE) != 0;
        }
    }

    static final class Sync {
        final int handle;
        final Chan chan;
        final boolean onetime;
        final SYNCPROC proc;
        final Object user;
        boolean cancelled;

        Sync(int handle, Chan chan, boolean onetime, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.chan = chan;
            this.onetime = onetime;
            this.proc = proc;
            this.user = user;
        }
    }

    static final class Fx {
        final int chan;
        final Map<Integer, Object> params = new HashMap<>(); // the structs set, per EQ band

        Fx(int chan) {
            this.chan = chan;
        }
    }

    static final Object lock = new Object();
    static final Map<Integer, Chan> channels = new HashMap<>();
    private static final Map<Integer, Fx> fxs = new HashMap<>();
    private static final List<Sync> due = new ArrayList<>();
    static int nextHandle = 1;
    private static long lastSweep = System.nanoTime();
    private static Thread clock;

    // Gives the channel a handle and makes sure the clock runs. Lock held.
    static int register(Chan c) {
        c.handle = nextHandle++;
        channels.put(c.handle, c);
        if (clock == null) {
            clock = new Thread(BASS::tick, "BASS clock");
            clock.setDaemon(true);
            clock.start();
        }
        return c.handle;
    }

    // Looks a handle up after bringing every position up to date. Lock held.
    static Chan chan(int handle) {
        sweep();
        return channels.get(handle);
    }

    // The stream (or recording) whose clock a channel follows, through tempo and mixer links.
    static Chan leaf(Chan c) {
        while (c != null && c.kind != STREAM && c.kind != RECORD) c = c.source;
        return c;
    }

    private static long bytes(Chan c, double seconds) {
        return Math.round(seconds * c.freq) * c.chans * 2L;
    }

    // Moves every playing stream on by the wall time since the last sweep and queues the END
    // syncs of those that reached their end. Lock held.
    private static void sweep() {
        long now = System.nanoTime();
        double dt = (now - lastSweep) / 1e9;
        lastSweep = now;
        for (Chan c : channels.values()) {
            if (c.kind != STREAM || c.ended) continue;
            Chan top = c;
            double rate = 1;
            for (Chan t = c; t != null; t = t.consumer) {
                top = t;
                Float tempo = t.attribs.get(BASS_FX.BASS_ATTRIB_TEMPO);
                if (tempo != null) rate *= Math.max(0, 1 + tempo / 100);
            }
            if (top.state != ACTIVE_PLAYING) continue;
            c.pos = Math.min(c.len, c.pos + dt * rate);
            if (c.pos < c.len) continue;
            c.ended = true;
            boolean mixed = false;
            for (Chan t = c; t != null; t = t.consumer) {
                mixed |= t.kind == MIXER;
                for (Iterator<Sync> i = t.syncs.iterator(); i.hasNext(); ) {
                    Sync s = i.next();
                    due.add(s);
                    if (s.onetime) i.remove();
                }
            }
            if (!mixed) {
                top.state = ACTIVE_STOPPED; // a mixer keeps running, so a new source can follow
            }
        }
    }

    // The clock thread: sweeps every 20 ms and calls due syncs with no lock held, since a sync
    // may create and free channels. It ends when no channel is left.
    private static void tick() {
        while (true) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // keep ticking
            }
            List<Sync> fire = new ArrayList<>();
            synchronized (lock) {
                sweep();
                for (Sync s : due) if (!s.cancelled) fire.add(s);
                due.clear();
                if (fire.isEmpty() && channels.isEmpty()) {
                    clock = null;
                    return;
                }
            }
            for (Sync s : fire) {
                try {
                    s.proc.SYNCPROC(s.handle, s.chan.handle, 0, s.user);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Frees a channel with its syncs and effects and unlinks it. Lock held.
    static void free(Chan c) {
        channels.remove(c.handle);
        c.state = ACTIVE_STOPPED;
        for (Sync s : c.syncs) s.cancelled = true;
        c.syncs.clear();
        fxs.values().removeIf(f -> f.chan == c.handle);
        unlink(c);
        Chan s = c.source;
        if (s != null) {
            unlink(s);
            if (c.freeSource) free(s);
        }
    }

    // Detaches a source from the tempo or mixer that uses it. Lock held.
    static boolean unlink(Chan s) {
        Chan t = s.consumer;
        if (t == null) return false;
        t.source = null;
        s.consumer = null;
        if (t.kind == TEMPO) t.state = ACTIVE_STOPPED; // nothing left to play
        return true;
    }

    private static String id(ByteBuffer b, int p) {
        char[] s = new char[4];
        for (int i = 0; i < 4; i++) s[i] = (char) (b.get(p + i) & 0xff);
        return new String(s);
    }

    // Reads a RIFF/WAVE image from position to limit of b; null if it is not one.
    private static Chan wav(ByteBuffer b, int flags) {
        b = b.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (b.limit() < 12 || !id(b, 0).equals("RIFF") || !id(b, 8).equals("WAVE")) return null;
        int fmt = -1;
        for (long p = 12; p + 8 <= b.limit(); ) {
            long size = b.getInt((int) p + 4) & 0xffffffffL;
            if (id(b, (int) p).equals("fmt ") && size >= 16) {
                fmt = (int) p + 8;
            } else if (id(b, (int) p).equals("data") && fmt >= 0) {
                int tag = b.getShort(fmt) & 0xffff;
                Chan c = new Chan(STREAM, b.getInt(fmt + 4), b.getShort(fmt + 2), flags);
                c.block = b.getShort(fmt + 12);
                c.bits = b.getShort(fmt + 14);
                if (tag != 1 && tag != 3 && tag != 0xfffe || c.freq <= 0 || c.chans <= 0 || c.block <= 0) {
                    return null;
                }
                b.limit((int) Math.min(b.limit(), p + 8 + size));
                b.position((int) p + 8);
                c.pcm = b.slice().order(ByteOrder.LITTLE_ENDIAN);
                c.len = c.pcm.limit() / c.block / (double) c.freq;
                return c;
            }
            p += 8 + size + (size & 1);
        }
        return null;
    }

    // Opens a WAV file from its header, any other format through jaudiotagger; null if neither can.
    private static Chan open(File f, int flags) {
        if (!f.isFile() || !f.canRead()) return null;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            Chan c = wav(raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length()), flags);
            if (c == null) {
                AudioHeader h = AudioFileIO.read(f).getAudioHeader();
                String n = h.getChannels() == null ? "" : h.getChannels().toLowerCase();
                c = new Chan(STREAM, h.getSampleRateAsNumber(), n.matches("\\d+") ? Integer.parseInt(n)
                        : n.contains("mono") ? 1 : 2, flags);
                c.len = h.getPreciseTrackLength();
                if (c.freq <= 0 || c.chans <= 0 || !(c.len >= 0)) return null;
            }
            c.file = f;
            return c;
        } catch (Exception e) { // unreadable, or a format neither the header nor jaudiotagger knows
            return null;
        }
    }

    /**
     * offset and length are ignored for a file in this stub, so the whole file is opened; real
     * BASS starts reading the file at offset and stops after length bytes.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        Chan c = file == null ? null : open(new File(file), flags);
        synchronized (lock) {
            return c == null ? 0 : register(c);
        }
    }

    // A memory stream: mem holds a WAV image of length bytes from offset.
    public static int BASS_StreamCreateFile(ByteBuffer mem, long offset, long length, int flags) {
        if (mem == null || offset < 0 || length <= 0 || offset + length > mem.capacity()) return 0;
        ByteBuffer b = mem.duplicate();
        b.limit((int) (offset + length));
        b.position((int) offset);
        Chan c = wav(b, flags);
        synchronized (lock) {
            return c == null ? 0 : register(c);
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null || c.kind == RECORD) return false;
            free(c);
            return true;
        }
    }

    // There is no device to open (Super.initB calls this).
    public static boolean BASS_Init(int device, int freq, int flags) {
        // Always succeeds and ignores device, freq and flags, whereas real BASS opens the output
        // device and returns false when it cannot.
        return true;
    }

    public static boolean BASS_Free() {
        synchronized (lock) {
            for (Chan c : new ArrayList<>(channels.values())) {
                if (c.kind != RECORD && channels.containsKey(c.handle)) free(c);
            }
            return true;
        }
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null || info == null) return false;
            info.freq = c.freq;
            info.chans = c.chans;
            return true;
        }
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null || c.decode || c.consumer != null) return false;
            Chan l = leaf(c);
            if (l != null && l.kind == STREAM && (restart || l.ended && c.state == ACTIVE_STOPPED)) {
                l.pos = 0;
                l.ended = false;
            }
            c.state = ACTIVE_PLAYING;
            return true;
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null || c.state != ACTIVE_PLAYING) return false;
            c.state = ACTIVE_PAUSED;
            return true;
        }
    }

    // Stopping a recording frees it; no RECORDPROC call follows once this returns.
    public static boolean BASS_ChannelStop(int handle) {
        Chan c;
        synchronized (lock) {
            c = chan(handle);
            if (c == null || c.decode || c.consumer != null) return false;
            c.state = ACTIVE_STOPPED;
            if (c.kind != RECORD) return true;
            free(c);
            lock.notifyAll();
        }
        join(c);
        return true;
    }

    public static int BASS_ChannelIsActive(int handle) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null) return ACTIVE_STOPPED;
            if (!c.decode) return c.state;
            Chan l = leaf(c);
            return c.kind == MIXER || l != null && !l.ended ? ACTIVE_PLAYING : ACTIVE_STOPPED;
        }
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null || mode != BASS_POS_BYTE || c.kind == RECORD) return -1;
            Chan l = leaf(c);
            return l == null ? 0 : bytes(c, l.len);
        }
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null || mode != BASS_POS_BYTE) return -1;
            Chan l = leaf(c);
            return l == null ? 0 : bytes(c, l.pos);
        }
    }

    // Seeking a tempo stream or a mixer seeks the stream it plays.
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (lock) {
            Chan c = chan(handle);
            Chan l = leaf(c);
            if (l == null || l.kind == RECORD || mode != BASS_POS_BYTE || pos < 0) return false;
            double seconds = pos / (c.freq * c.chans * 2.0);
            if (seconds > l.len) return false;
            l.pos = seconds;
            l.ended = false;
            return true;
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        synchronized (lock) {
            Chan c = chan(handle);
            return c == null ? -1 : pos / (c.freq * c.chans * 2.0);
        }
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        synchronized (lock) {
            Chan c = chan(handle);
            return c == null ? -1 : bytes(c, pos);
        }
    }

    private static int level(ByteBuffer b, int from, int frames, int chans, int block) {
        int left = 0;
        int right = 0;
        for (int f = Math.max(0, from); f < from + frames && (f + 1) * block <= b.limit(); f++) {
            left = Math.max(left, Math.abs(b.getShort(f * block)));
            right = Math.max(right, Math.abs(b.getShort(f * block + (chans > 1 ? 2 : 0))));
        }
        return right << 16 | left;
    }

    // Peak levels, left in the low word and right in the high one: a recording's last buffer, or
    // the last 20 ms of a playing 16-bit WAV; 0 for anything not playing or not decodable here.
    public static int BASS_ChannelGetLevel(int handle) {
        synchronized (lock) {
            Chan c = chan(handle);
            if (c == null) return -1;
            if (c.kind == RECORD) return c.state == ACTIVE_PLAYING ? c.level : 0;
            Chan top = c;
            while (top.consumer != null) top = top.consumer;
            Chan l = leaf(c);
            if (top.state != ACTIVE_PLAYING || l == null || l.pcm == null || l.bits != 16) return 0;
            int frames = l.freq / 50;
            return level(l.pcm, (int) (l.pos * l.freq) - frames, frames, l.chans, l.block);
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        synchronized (lock) {
            Chan c = chan(handle);
            // Only END syncs, with or without ONETIME, are accepted here, and any other type gives
            // 0. Real BASS also supports other sync types, such as position syncs.
            if (c == null || proc == null || (type & ~BASS_SYNC_ONETIME) != BASS_SYNC_END) return 0;
            Sync s = new Sync(nextHandle++, c, (type & BASS_SYNC_ONETIME) != 0, proc, user);
            c.syncs.add(s);
            return s.handle;
        }
    }

    // Kept per channel; the tempo ones only on tempo streams, where BASS_ATTRIB_TEMPO sets the pace.
    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        synchronized (lock) {
            Chan c = chan(handle);
            boolean tempo = attrib == BASS_FX.BASS_ATTRIB_TEMPO || attrib == BASS_FX.BASS_ATTRIB_TEMPO_PITCH;
            // Only pan and the two tempo attributes are kept, so setting volume or frequency
            // returns false here, while real BASS accepts them.
            if (c == null || (tempo ? c.kind != TEMPO : attrib != BASS_ATTRIB_PAN)) return false;
            c.attribs.put(attrib, value);
            return true;
        }
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        synchronized (lock) {
            // No effect is applied to any sound, and type and priority are ignored, so even a type
            // real BASS rejects still gets a handle here.
            if (chan(handle) == null) return 0;
            int fx = nextHandle++;
            fxs.put(fx, new Fx(handle));
            return fx;
        }
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        synchronized (lock) {
            Fx f = fxs.get(fx);
            return f != null && f.chan == handle && fxs.remove(fx) != null;
        }
    }

    // A peaking EQ keeps one set of parameters per band; any other effect has one set.
    private static int band(Object params) {
        return params instanceof BASS_FX.BASS_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
    }

    private static void copy(Object from, Object to) throws IllegalAccessException {
        for (Field field : from.getClass().getFields()) field.set(to, field.get(from));
    }

    // Keeps a copy of the struct.
    public static boolean BASS_FXSetParameters(int handle, Object params) {
        synchronized (lock) {
            Fx f = fxs.get(handle);
            if (f == null || params == null) return false;
            try {
                Object kept = params.getClass().getConstructor().newInstance();
                copy(params, kept);
                f.params.put(band(params), kept);
                return true;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
    }

    // Fills params with what was last set; they stay as they are while nothing has been set.
    public static boolean BASS_FXGetParameters(int handle, Object params) {
        synchronized (lock) {
            Fx f = fxs.get(handle);
            if (f == null || params == null) return false;
            Object kept = f.params.get(band(params));
            if (kept == null) return true;
            if (kept.getClass() != params.getClass()) return false;
            try {
                copy(kept, params);
                return true;
            } catch (IllegalAccessException e) {
                return false;
            }
        }
    }

    public static boolean BASS_RecordInit(int device) {
        // Always succeeds and ignores device, whereas real BASS initialises a recording device and
        // returns false when it cannot.
        return true;
    }

    public static boolean BASS_RecordFree() {
        List<Integer> recordings = new ArrayList<>();
        synchronized (lock) {
            for (Chan c : channels.values()) if (c.kind == RECORD) recordings.add(c.handle);
        }
        for (int handle : recordings) BASS_ChannelStop(handle);
        return true;
    }

    public static int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        if (freq <= 0 || chans <= 0) return 0;
        Chan c = new Chan(RECORD, freq, chans, 0);
        c.state = ACTIVE_PLAYING;
        c.recorder = new Thread(() -> record(c, proc, user), "BASS recording");
        c.recorder.setDaemon(true);
        synchronized (lock) {
            register(c);
        }
        c.recorder.start();
        return c.handle;
    }

    // Every 100 ms, hands the proc the silent frames due for the time spent recording (pauses
    // excluded), until the recording is stopped or the proc returns false.
    private static void record(Chan c, RECORDPROC proc, Object user) {
        long frames = 0;
        long last = System.nanoTime();
        double recorded = 0;
        while (true) {
            ByteBuffer buf;
            synchronized (lock) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
                if (!channels.containsKey(c.handle)) return;
                long now = System.nanoTime();
                if (c.state == ACTIVE_PLAYING) recorded += (now - last) / 1e9;
                last = now;
                int n = (int) (Math.round(recorded * c.freq) - frames);
                if (n <= 0) continue;
                frames += n;
                c.pos = frames / (double) c.freq;
                buf = ByteBuffer.allocateDirect(n * c.chans * 2).order(ByteOrder.LITTLE_ENDIAN);
                c.level = level(buf, 0, n, c.chans, c.chans * 2);
            }
            if (proc != null && !proc.RECORDPROC(c.handle, buf, buf.capacity(), user)) {
                synchronized (lock) {
                    free(c);
                }
                return;
            }
        }
    }

    private static void join(Chan c) {
        if (c.recorder != Thread.currentThread()) {
            try {
                c.recorder.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
