/*
 * onSensorChanged handles each accelerometer sample and keeps state between calls. That state is
 * the gravity estimate, the face-down flag, the peak and direction of the shake in progress, and
 * the time and count of the last reported shake. Nothing is tracked until a listener is set, and
 * the first sample after that seeds the gravity estimate.
 */
package com.galreria.musicplayer.free.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Accelerometer listener that reports shakes and the phone being turned face down. Gravity is
 * tracked with a low-pass filter; what is left is the phone's own movement. A shake lasts while
 * that movement is above SHAKE_START and is reported when it ends, with its strongest movement as
 * mAccel (m/s^2; the listener compares it with its sensitivity), forwardReverse 1 when it began
 * toward the screen's right (+x) and -1 otherwise, and count, the shakes so far with less than
 * SHAKE_COUNT_RESET_TIME_MS between them. Shakes less than SHAKE_SLOP_TIME_MS after the last
 * reported one are dropped.
 */
public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_START = 2f;
    private static final long SHAKE_SLOP_TIME_MS = 500;
    private static final long SHAKE_COUNT_RESET_TIME_MS = 3000;
    /** Gravity along z below this means the screen faces the ground. */
    private static final float FACE_DOWN_Z = -8f;
    /**
     * Each sample keeps 80% of the old gravity estimate. Example: old 9.8 and sample 4.8 give
     * 0.8*9.8 + 0.2*4.8 = 8.8.
     */
    private static final float ALPHA = 0.8f;

    private OnShakeListener mListener;
    private float[] gravity;
    private boolean faceDown;
    private float peak;
    private int direction;
    /**
     * Starting at half of Long.MIN_VALUE lets the first shake pass the slop check without
     * overflowing the subtraction, which Long.MIN_VALUE itself would do.
     */
    private long mShakeTimestamp = Long.MIN_VALUE / 2;
    private int mShakeCount;

    public interface OnShakeListener {
        void upSideDown();

        void onShake(int count, int forwardReverse, float mAccel);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null)
            return;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (gravity == null) {
            // Taking the first sample whole as gravity makes its own movement zero.
            gravity = new float[]{x, y, z};
        } else {
            gravity[0] = ALPHA * gravity[0] + (1 - ALPHA) * x;
            gravity[1] = ALPHA * gravity[1] + (1 - ALPHA) * y;
            gravity[2] = ALPHA * gravity[2] + (1 - ALPHA) * z;
        }
        // upSideDown fires once on turning face down. It is armed again only after gravity z rises
        // above 0, so wobbling around -8 does not repeat it.
        if (!faceDown && gravity[2] < FACE_DOWN_Z) {
            faceDown = true;
            mListener.upSideDown();
        } else if (faceDown && gravity[2] > 0) {
            faceDown = false;
        }
        float lx = x - gravity[0];
        float ly = y - gravity[1];
        float lz = z - gravity[2];
        float mAccel = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        if (mAccel > SHAKE_START) {
            if (peak == 0)
                direction = lx > 0 ? 1 : -1;
            peak = Math.max(peak, mAccel);
            // While movement stays above SHAKE_START nothing is reported; the shake is only
            // handled once the movement drops.
            return;
        }
        if (peak > 0) {
            // The sensor timestamp is in nanoseconds, and dividing gives milliseconds.
            long now = event.timestamp / 1000000;
            if (now - mShakeTimestamp >= SHAKE_SLOP_TIME_MS) {
                // Example: shakes at 1000 and 2500 ms give counts 1 and 2. A shake at 6000 ms is
                // 3500 ms after the last, so the count restarts at 1.
                if (now - mShakeTimestamp > SHAKE_COUNT_RESET_TIME_MS)
                    mShakeCount = 0;
                mShakeTimestamp = now;
                mShakeCount++;
                mListener.onShake(mShakeCount, direction, peak);
            }
            // The peak is cleared even when the shake was dropped, so the next shake starts fresh.
            peak = 0;
        }
    }
}
