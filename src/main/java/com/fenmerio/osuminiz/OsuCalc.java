/*
 * Parser reads a .osu text line by line into a Beatmap, and DiffCalc.calc turns that Beatmap plus
 * a mask of the mod flags below into aim, speed and total stars. The parser keeps only the General
 * and Difficulty settings, the timing points and the hit objects, in file order. maxCombo and the
 * strain loop both walk these lists in that order, so they expect times to ascend. The Beatmap is
 * the only thing passed between parsing and rating. A DiffCalc keeps nothing but its three result
 * fields, which every calc call resets.
 */
package com.fenmerio.osuminiz;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Star rating of an osu!standard beatmap, worked out from its .osu file: the
 * parser reads the difficulty settings, timing points and hit objects, and DiffCalc rates aim and
 * speed from the strain between consecutive objects.
 */
public class OsuCalc {

    /**
     * Bit flags ORed into the mods mask given to DiffCalc.calc; DT and NC both select the 1.5
     * rate, and HT counts only when neither is set.
     */
    static final int EZ = 2, HR = 16, DT = 64, HT = 256, NC = 512;

    /**
     * One parsed hit object; repeats and length are filled only for sliders, so circles and
     * spinners keep repeats 1 and length 0.
     */
    public static class HitObject {
        public double x, y, time;
        public int type;
        public int repeats = 1;
        public double length;

        /**
         * The 2 bit of the type field marks a slider; the parser reads the slider fields only when
         * this holds.
         */
        boolean isSlider() {
            return (type & 2) != 0;
        }

        /**
         * The 8 bit marks a spinner; a type of 12 is a spinner and not a slider, since its 2 bit
         * is clear.
         */
        boolean isSpinner() {
            return (type & 8) != 0;
        }
    }

    /**
     * Inherited points carry a negative beat length that maxCombo turns into a slider speed
     * factor.
     */
    public static class TimingPoint {
        public double time, beatLength;
        public boolean inherited;
    }

    public static class Beatmap {
        public int mode;
        /**
         * ar starts at -1 so parse can tell a missing ApproachRate and copy od into it; the other
         * values stand when the file leaves a key out.
         */
        public double cs = 5, od = 5, ar = -1, hp = 5;
        public double sliderMultiplier = 1.4, sliderTickRate = 1;
        public final List<TimingPoint> timingPoints = new ArrayList<>();
        public final List<HitObject> objects = new ArrayList<>();

        /** Circles and spinners count one; a slider its head, its ticks and each end. */
        public int maxCombo() {
            int combo = 0;
            for (HitObject o : objects) {
                if (!o.isSlider()) {
                    combo++;
                    continue;
                }
                // the slider's speed: an inherited point scales it by -100 / its beat length
                double velocity = 1;
                // Keeps the last point at or before the object's time, so the list must ascend; an
                // uninherited point resets the factor to 1, and an object before every point keeps
                // 1.
                for (TimingPoint t : timingPoints) {
                    if (t.time > o.time) {
                        break;
                    }
                    // Example: a beat length of -50 gives a factor of 2.
                    velocity = t.inherited ? -100 / t.beatLength : 1;
                }
                double pxPerBeat = sliderMultiplier * 100 * velocity;
                // Beats for the whole slider, all spans together.
                double beats = o.length * o.repeats / pxPerBeat;
                // Ticks per span; the 0.1 slack keeps a span ending exactly on a beat from gaining
                // a tick. Example: multiplier 1.4 and factor 2 give 280 px per beat, so 140 px
                // over 2 spans is 1 beat, and ceil(0.45) - 1 = 0 ticks.
                int ticks = Math.max(0, (int) Math.ceil((beats - 0.1) / o.repeats * sliderTickRate) - 1);
                // Each span adds its ticks and its end, plus one for the head; the example above
                // adds 0 + 2 + 1 = 3.
                combo += ticks * o.repeats + o.repeats + 1;
            }
            return combo;
        }
    }

    public static class Parser {
        public Beatmap parse(BufferedReader reader) throws IOException {
            Beatmap map = new Beatmap();
            // Lines before the first bracketed header fall under the empty name and, like unknown
            // sections, match no case and are dropped.
            String section = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and // comment lines are skipped before the header check.
                if (line.isEmpty() || line.startsWith("//")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // The header name without brackets; every later line is handled under it until
                    // the next header.
                    section = line.substring(1, line.length() - 1);
                    continue;
                }
                switch (section) {
                    case "General":
                    case "Difficulty":
                        readSetting(map, line);
                        break;
                    case "TimingPoints":
                        // Fields are comma separated; a line with too few fields or a non-number
                        // throws out of parse.
                        String[] t = line.split(",");
                        TimingPoint point = new TimingPoint();
                        point.time = Double.parseDouble(t[0]);
                        point.beatLength = Double.parseDouble(t[1]);
                        // With more than six fields the seventh decides, 0 meaning inherited;
                        // shorter lines fall back to a negative beat length.
                        point.inherited = t.length > 6 ? t[6].trim().equals("0") : point.beatLength < 0;
                        map.timingPoints.add(point);
                        break;
                    case "HitObjects":
                        String[] h = line.split(",");
                        HitObject o = new HitObject();
                        o.x = Double.parseDouble(h[0]);
                        o.y = Double.parseDouble(h[1]);
                        o.time = Double.parseDouble(h[2]);
                        o.type = Integer.parseInt(h[3]);
                        // Only sliders read the repeats count and pixel length from fields 6 and
                        // 7; other types ignore the rest of the line.
                        if (o.isSlider()) {
                            o.repeats = Integer.parseInt(h[6]);
                            o.length = Double.parseDouble(h[7]);
                        }
                        map.objects.add(o);
                        break;
                }
            }
            // A map without ApproachRate takes its OverallDifficulty value.
            if (map.ar < 0) {
                map.ar = map.od;
            }
            return map;
        }

        private void readSetting(Beatmap map, String line) {
            // Lines without a colon are ignored; key and value are trimmed, so Mode: 0 and Mode:0
            // read the same, and keys not listed leave the defaults.
            int colon = line.indexOf(':');
            if (colon < 0) {
                return;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            switch (key) {
                case "Mode": map.mode = Integer.parseInt(value); break;
                case "CircleSize": map.cs = Double.parseDouble(value); break;
                case "OverallDifficulty": map.od = Double.parseDouble(value); break;
                case "ApproachRate": map.ar = Double.parseDouble(value); break;
                case "HPDrainRate": map.hp = Double.parseDouble(value); break;
                case "SliderMultiplier": map.sliderMultiplier = Double.parseDouble(value); break;
                case "SliderTickRate": map.sliderTickRate = Double.parseDouble(value); break;
            }
        }
    }

    /** Aim and speed star ratings of an osu!standard map under the given mods; other modes rate 0. */
    public static class DiffCalc {
        /**
         * STAR_SCALING turns the square root of a weighted strain sum into stars; EXTREME_SCALING
         * adds part of the gap between aim and speed to the total.
         */
        static final double STAR_SCALING = 0.0675, EXTREME_SCALING = 0.5;
        /**
         * SECTION_LENGTH is in played milliseconds, MIN_STRAIN_TIME is the smallest gap a strain
         * divides by, and DECAY_WEIGHT is the ratio between the weights of successive peaks.
         */
        static final double SECTION_LENGTH = 400, DECAY_WEIGHT = 0.9, MIN_STRAIN_TIME = 50;

        /**
         * Results of the last calc call, read by callers after it returns this.
         */
        public double total, aim, speed;

        public DiffCalc calc(Beatmap map, int mods) {
            // Reset first so a reused instance never keeps values from an earlier map.
            total = aim = speed = 0;
            if (map.mode != 0 || map.objects.isEmpty()) {
                return this;
            }
            // Rate factor from the mods; DT with HT still gives 1.5.
            double speedMul = (mods & (DT | NC)) != 0 ? 1.5 : (mods & HT) != 0 ? 0.75 : 1;
            double cs = map.cs;
            if ((mods & HR) != 0) {
                // HR multiplies the circle size by 1.3, capped at 10, and EZ halves it afterwards,
                // so both give min(10, cs * 1.3) / 2.
                cs = Math.min(10, cs * 1.3);
            }
            if ((mods & EZ) != 0) {
                cs *= 0.5;
            }
            // The radius falls as the size rises: cs 4 gives 32 * 1.14 = 36.48 and a scale near
            // 1.43, cs 5 gives 32 and 1.625.
            double radius = 32 * (1 - 0.7 * (cs - 5) / 5);
            double scale = 52 / radius;
            // Below radius 30 (cs above about 5.45) the scale grows by at most a tenth: cs 7 gives
            // radius 23.04, a bonus of 5 / 50 and a scale near 2.48.
            if (radius < 30) {
                scale *= 1 + Math.min(30 - radius, 5) / 50;
            }
            aim = Math.sqrt(weightedPeaks(map, scale, speedMul, false)) * STAR_SCALING;
            speed = Math.sqrt(weightedPeaks(map, scale, speedMul, true)) * STAR_SCALING;
            // Example: aim 2 and speed 1 give 2 + 1 + 1 * 0.5 = 3.5.
            total = aim + speed + Math.abs(aim - speed) * EXTREME_SCALING;
            return this;
        }

        /** Strain peaks per section, highest first, summed with weights 0.9^i. */
        private double weightedPeaks(Beatmap map, double scale, double speedMul, boolean speedSkill) {
            // Per second the strain keeps this fraction of itself, so aim strain fades faster than
            // speed strain.
            double decay = speedSkill ? 0.3 : 0.15;
            double weight = speedSkill ? 1400 : 26.25;
            // Sections are fixed in played time, so in map time they stretch with the rate: 600 ms
            // under a 1.5 rate.
            double sectionLength = SECTION_LENGTH * speedMul;
            List<Double> peaks = new ArrayList<>();
            double strain = 0, peak = 0;
            HitObject first = map.objects.get(0);
            // The first boundary is the first object's time rounded up to the section grid; a time
            // already on the grid is its own boundary.
            double sectionEnd = Math.ceil(first.time / sectionLength) * sectionLength;
            for (int i = 1; i < map.objects.size(); i++) {
                HitObject prev = map.objects.get(i - 1), cur = map.objects.get(i);
                // Each boundary passed before the current object closes a section; the next peak
                // starts from the strain decayed up to that boundary, so a long gap adds several
                // entries, each decayed from the previous object.
                while (cur.time > sectionEnd) {
                    peaks.add(peak);
                    peak = strain * Math.pow(decay, (sectionEnd - prev.time) / speedMul / 1000);
                    sectionEnd += sectionLength;
                }
                // Gap in played milliseconds; the floor of 50 ms keeps stacked or
                // near-simultaneous objects from dividing by zero or near zero.
                double deltaTime = (cur.time - prev.time) / speedMul;
                double strainTime = Math.max(deltaTime, MIN_STRAIN_TIME);
                double value = 0;
                // A spinner adds no value, but the strain still decays over its gap.
                if (!cur.isSpinner()) {
                    double distance = Math.hypot(cur.x - prev.x, cur.y - prev.y) * scale;
                    // Speed scores spacing through the stepped spacingWeight, aim the scaled
                    // distance itself; both divide by the floored time.
                    value = speedSkill ? spacingWeight(distance) * weight / strainTime
                            : Math.pow(distance, 0.99) * weight / strainTime;
                }
                // Decay uses the real gap, not the floored one.
                strain = strain * Math.pow(decay, deltaTime / 1000) + value;
                peak = Math.max(peak, strain);
            }
            // The last section is still open and is added here; with a single object the loop
            // never runs and the only peak is 0.
            peaks.add(peak);
            // Example: peaks 8 and 10 sort to 10, 8 and sum to 10 + 8 * 0.9 = 17.2.
            Collections.sort(peaks, Collections.reverseOrder());
            double difficulty = 0, w = 1;
            for (double p : peaks) {
                difficulty += p * w;
                w *= DECAY_WEIGHT;
            }
            return difficulty;
        }

        /**
         * Piecewise linear in the scaled distance and continuous at each break: 0.95 up to 45, 1.2
         * at 90, 1.6 at 110, 2.5 from 125; a distance of 100 gives 1.2 + 0.4 * 10 / 20 = 1.4.
         */
        private static double spacingWeight(double distance) {
            if (distance > 125) {
                return 2.5;
            } else if (distance > 110) {
                return 1.6 + 0.9 * (distance - 110) / 15;
            } else if (distance > 90) {
                return 1.2 + 0.4 * (distance - 90) / 20;
            } else if (distance > 45) {
                return 0.95 + 0.25 * (distance - 45) / 45;
            }
            return 0.95;
        }
    }
}
