/*
 * Checks the rating code with no Android: map() writes a small .osu text, parse reads it through a
 * StringReader, and the tests check parsed fields, maxCombo, and how the total moves with spacing,
 * timing and mods.
 */
package com.fenmerio.osuminiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;

public class OsuCalcTest {
    /** A small osu!standard map: objects zig-zag `spacing` pixels apart, `gap` ms after each other. */
    static String map(int spacing, int gap, boolean withObjects) {
        // Circle size 4 and OD 8 with no ApproachRate, so ar must copy 8; the second timing point
        // is inherited with beat length -50, doubling slider speed from 2000 ms on.
        StringBuilder text = new StringBuilder("osu file format v14\n\n[General]\nMode: 0\n\n[Difficulty]\n"
                + "HPDrainRate:5\nCircleSize:4\nOverallDifficulty:8\nSliderMultiplier:1.4\nSliderTickRate:1\n\n"
                + "[TimingPoints]\n0,500,4,2,0,60,1,0\n2000,-50,4,2,0,60,0,0\n\n[HitObjects]\n");
        for (int i = 0; withObjects && i < 40; i++) {
            // x alternates between 100 and 100 + spacing, so every pair is the same distance
            // apart.
            int x = 100 + (i % 2) * spacing;
            text.append(x).append(",192,").append(1000 + i * gap).append(",1,0,0:0:0:0:\n");
        }
        if (withObjects) {
            // a slider with one repeat, then a spinner
            text.append("100,100,20000,2,0,B|240:100,2,140\n256,192,22000,12,0,23000,0:0:0:0:\n");
        }
        return text.toString();
    }

    static OsuCalc.Beatmap parse(String text) throws Exception {
        return new OsuCalc.Parser().parse(new BufferedReader(new StringReader(text)));
    }

    static double stars(int spacing, int gap, int mods) throws Exception {
        return new OsuCalc.DiffCalc().calc(parse(map(spacing, gap, true)), mods).total;
    }

    @Test
    public void parsesSettingsObjectsAndCombo() throws Exception {
        OsuCalc.Beatmap map = parse(map(100, 200, true));
        assertEquals(0, map.mode);
        assertEquals(4, map.cs, 0);
        // The file has no ApproachRate, so ar equals od.
        assertEquals(8, map.ar, 0);
        assertEquals(2, map.timingPoints.size());
        assertEquals(42, map.objects.size());
        // the slider at double speed: 2 beats over 2 spans, 0 ticks, head and two ends
        assertEquals(40 + 3 + 1, map.maxCombo());
    }

    @Test
    public void ratesSpacingTimingAndSpeedMods() throws Exception {
        // base uses 100 px and 200 ms; wider spacing, shorter gaps, a faster rate and smaller
        // circles must each raise the total, and a slower rate lower it.
        double base = stars(100, 200, 0);
        assertTrue(base > 0);
        assertTrue(stars(250, 200, 0) > base);
        assertTrue(stars(100, 120, 0) > base);
        assertTrue(stars(100, 200, OsuCalc.DT) > base);
        assertTrue(stars(100, 200, OsuCalc.NC) > base);
        assertTrue(stars(100, 200, OsuCalc.HT) < base);
        // HR takes cs 4 to 5.2, a smaller radius and so a larger distance scale.
        assertTrue(stars(100, 200, OsuCalc.HR) > base);
    }

    @Test
    public void aMapWithoutObjectsRatesZero() throws Exception {
        // 64 is the DT bit; an empty object list returns before any mod is used.
        OsuCalc.DiffCalc calc = new OsuCalc.DiffCalc().calc(parse(map(100, 200, false)), 64);
        assertEquals(0, calc.total, 0);
        assertEquals(0, calc.aim, 0);
        assertEquals(0, calc.speed, 0);
    }
}
