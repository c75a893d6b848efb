/*
 * All state is static, so there is one walk per process, and constructing a TripData only resets
 * that walk; the instance itself holds nothing. Creating one clears the values for every reader at
 * once.
 */
package com.vellelor.healthroad.model;

/**
 * The walk in progress, shared through static fields: MainMapService fills it while tracking,
 * MainActivity keeps the distance, and DatabaseHelper.addWalkHistory stores it.
 */
public class TripData {

    /** Walked distance in meters. */
    public static float distance;
    /** Time of the first accepted fix, in milliseconds. */
    public static long startTime;
    /** Time the walk was saved, in milliseconds. */
    public static long endTime;
    /** First accepted position as "lat,lon". */
    public static String startGeo;
    /** Latest accepted position as "lat,lon". */
    public static String endGeo;
    public static float gainedBonus;
    public static String textFileName;

    /**
     * Clears the previous walk, so a new one starts from nothing.
     */
    public TripData() {
        distance = 0.0f;
        startTime = 0L;
        endTime = 0L;
        startGeo = null;
        endGeo = null;
        gainedBonus = 0.0f;
        textFileName = null;
    }
}
