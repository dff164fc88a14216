/*
 * Stateless helpers that format a playback position as clock text and convert between a position
 * and a 0 to 100 seek-bar value.
 */
package com.galreria.musicplayer.free.util;

/**
 * Time formatting and seek-bar conversions shared by the players and the lists.
 */
public class Utilities {

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public String milliSecondsToTimer(double milliseconds) {
        // Truncates to whole seconds: 3723000 ms is 1 h, 2 min, 3 s and shows 1:02:03.
        long total = (long) (milliseconds / 1000);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    public String SecondsToTimer(Double seconds) {
        return milliSecondsToTimer((seconds == null ? 0 : seconds) * 1000);
    }

    /**
     * The share of total that current has reached, from 0 to 100.
     */
    public int getProgressPercentage(double currentDuration, double totalDuration) {
        // Guards the division; the clamp shows positions past the end as 100.
        if (totalDuration <= 0)
            return 0;
        return (int) Math.max(0, Math.min(100, currentDuration * 100 / totalDuration));
    }

    /**
     * The position in milliseconds for a seek-bar percentage of totalDuration (milliseconds).
     */
    public double progressToTimer(int progress, double totalDuration) {
        // E.g. progress 25 of a 200000 ms track gives 50000 ms.
        return totalDuration * progress / 100;
    }
}
