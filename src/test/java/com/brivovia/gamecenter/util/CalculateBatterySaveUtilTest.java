package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalculateBatterySaveUtilTest {

    private static void assertMinutes(int level, int mode, float percent, int min, int max) {
        for (int i = 0; i < 300; i++) {
            int[] time = CalculateBatterySaveUtil.getSavingTimeArray(level, mode, percent);
            int minutes = time[0] * 60 + time[1];
            assertTrue(level + "/" + mode + ": " + minutes, time[1] < 60 && minutes >= min && minutes <= max);
        }
    }

    /** Nothing freed counts 5 min; each mode adds more, and more so on a fuller battery. */
    @Test
    public void savingTimeGrowsWithTheModeAndTheBattery() {
        int[][] minutes = {
                // level: clean only, normal, saving, super saving (min, max each)
                { 20, 6, 6, 6, 20, 20, 34, 35, 49 },
                { 50, 6, 6, 20, 34, 35, 64, 65, 94 },
                { 80, 6, 6, 35, 64, 65, 124, 125, 184 } };
        for (int[] band : minutes) {
            for (int mode = 0; mode <= 3; mode++) {
                assertMinutes(band[0], mode, 0f, band[1 + 2 * mode], band[2 + 2 * mode]);
            }
        }
        // The freed share of memory scales the cleaning part: all of it gives 60-119 min at 80.
        assertMinutes(80, CalculateBatterySaveUtil.JUSTCLEARMEMORY, 1f, 61, 120);
        assertMinutes(10, CalculateBatterySaveUtil.JUSTCLEARMEMORY, 0.5f, 6, 16);
    }
}
