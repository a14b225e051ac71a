/*
 * Matches the running device to a GPU support record and derives driver environment settings from
 * that record. detect reads the SoC model, or, when that is empty, the board and hardware names,
 * and normalises it. It then returns the first table row whose prefix matches, or a generic record
 * when nothing matches. applyAutoEnv folds the record's debug flag into a map the caller owns.
 * BISECT is a separate list of labelled setting groups.
 */
package com.calrelix.dragonburst.drivers;

import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TurnipSupport {

    private static final String MAINLINE = "Mesa (BuilderOne, BuilderTwo, BuilderThree)";
    private static final String A7_PATCH = "A710/A720 (BuilderOne Gmem, BuilderFive)";
    private static final String GEN8 = "Gen8 (BuilderTwo Gen8, BuilderFour)";

    /**
     * Each row is {SoC prefix, number, generation, Level, builds text, TU_DEBUG value}. detect
     * casts the columns by position, so a row with the wrong order or types throws
     * ClassCastException only when that row is reached. Rows are scanned top-down with startsWith,
     * so a longer prefix must come before any shorter prefix it begins with. An empty last column
     * means no debug flag is added.
     */
    private static final Object[][] TABLE = {
            {"SM8850", 840, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
            {"SM8845",  829, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
            {"SM8750",  830, "a8xx", Level.EXPERIMENTAL, GEN8, "sysmem"},
            {"SM8735",  825, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
            {"SM7635",  810, "a8xx", Level.EXPERIMENTAL, GEN8, ""},
            {"SM6650",  810, "a8xx", Level.EXPERIMENTAL, GEN8, ""},

            {"SM8650",  750, "a7xx", Level.STABLE,       MAINLINE, ""},
            {"SM8635",  735, "a7xx", Level.STABLE,       MAINLINE, ""},
            {"SM8550",  740, "a7xx", Level.STABLE,       MAINLINE, ""},
            {"SM8475",  730, "a7xx", Level.STABLE,       MAINLINE, ""},
            {"SM8450",  730, "a7xx", Level.STABLE,       MAINLINE, ""},
            {"SM7475",  725, "a7xx", Level.STABLE,       MAINLINE, ""},
            {"SM7675",  732, "a7xx", Level.UNSUPPORTED,  "-",      ""},
            {"SM7750",  722, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
            {"SM7550",  720, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
            {"SM7435",  710, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
            {"SM6475",  710, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},
            {"SM6450",  710, "a7xx", Level.EXPERIMENTAL, A7_PATCH, "sysmem"},

            {"SM7450",  644, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM8350",  660, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM7325",  642, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM7350",  642, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM8250",  650, "a6xx", Level.STABLE,       "BuilderThree T19–T29", ""},
            {"SM8150",  640, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM7250",  620, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM7225",  619, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM7150",  618, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM7125",  618, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM6375",  619, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM6350",  619, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM4450",  613, "a6xx", Level.EXPERIMENTAL, "BuilderFour v30+", ""},
            {"SM4375",  619, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM4350",  619, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SM6150",  612, "a6xx", Level.EXPERIMENTAL, MAINLINE, ""},
            {"SM6225",  610, "a6xx", Level.STABLE,       "BuilderThree T19", ""},
            {"SM6125",  610, "a6xx", Level.STABLE,       "BuilderThree T19", ""},
            {"SM6115",  610, "a6xx", Level.STABLE,       "BuilderThree T19", ""},
            {"SM4250",  610, "a6xx", Level.STABLE,       "BuilderThree T19", ""},
            {"SDM845",  630, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SDM850",  630, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SDM710",  616, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SDM712",  616, "a6xx", Level.STABLE,       MAINLINE, ""},
            {"SDM670",  615, "a6xx", Level.STABLE,       MAINLINE, ""},
    };

    /**
     * Maps a board word to a SoC prefix and is consulted only when the SoC model is empty. Every
     * value here has a matching TABLE row, so a board hit always resolves to a row.
     */
    private static final String[][] BOARDS = {
            {"pineapple", "SM8650"},
            {"kalama",    "SM8550"},
            {"taro",      "SM8450"},
            {"cape",      "SM8475"},
            {"lahaina",   "SM8350"},
            {"kona",      "SM8250"},
            {"msmnile",   "SM8150"},
            {"sdm845",    "SDM845"},
            {"sun",       "SM8750"},
            {"canoe",     "SM8850"},
    };

    public enum Level { STABLE, EXPERIMENTAL, UNSUPPORTED }

    public static final class Gpu {
        /**
         * Raw SOC_MODEL text, not the normalised or board-derived key, so it stays empty whenever
         * the board lookup supplied the match.
         */
        public final String soc;
        public final int adreno;
        public final String gen;
        public final Level level;
        public final String builds;
        /**
         * Empty when no flag applies; it must not be null, because toString and applyAutoEnv call
         * isEmpty on it.
         */
        public final String tuDebug;

        Gpu(String soc, int adreno, String gen, Level level, String builds, String tuDebug) {
            this.soc = soc; this.adreno = adreno; this.gen = gen; this.level = level;
            this.builds = builds; this.tuDebug = tuDebug;
        }

        @Override
        public String toString() {
            // Unknown parts print as "?". The fallback record, with number 0 and an empty gen,
            // shows a question mark in both places.
            return "SoC " + (soc.isEmpty() ? "?" : soc)
                    + " Adreno " + (adreno == 0 ? "?" : adreno)
                    + " (" + (!gen.isEmpty() ? gen : "?") + ") Turnip " + level
                    + (tuDebug.isEmpty() ? "" : " TU_DEBUG=" + tuDebug);
        }
    }

    private TurnipSupport() {}

    public static Gpu detect() {
        // SOC_MODEL exists only from API 31 (S), so older devices get an empty string and fall
        // through to the board lookup.
        String soc = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null) ? Build.SOC_MODEL : "";
        String u = soc.toUpperCase(Locale.ROOT);
        // QCS and QCM models share the SM row. For example, "qcs8550" becomes "QCS8550" and then
        // "SM8550".
        if (u.startsWith("QCS") || u.startsWith("QCM")) u = "SM" + u.substring(3);

        // Board names are matched as whole words of BOARD plus HARDWARE, and the first hit wins.
        if (u.isEmpty()) {
            // For example, BOARD "kalama" and HARDWARE "qcom" split into [kalama, qcom], so u
            // becomes "SM8550".
            List<String> id = Arrays.asList(
                    (Build.BOARD + " " + Build.HARDWARE).toLowerCase(Locale.ROOT).split("[^a-z0-9]+"));
            for (String[] b : BOARDS) {
                if (id.contains(b[0])) { u = b[1]; break; }
            }
        }

        for (Object[] r : TABLE) {
            // The prefix test lets suffixed models match: "SM8550-AB" hits the SM8550 row. An
            // empty u matches no row, because every prefix is non-empty.
            if (u.startsWith((String) r[0])) {
                return new Gpu(soc, (int) r[1], (String) r[2], (Level) r[3], (String) r[4], (String) r[5]);
            }
        }

        // SoC não reconhecido: nível depende de o dispositivo ser Adreno
        boolean adreno = DriverRepository.INSTANCE.isAdreno();
        // The number stays 0 and gen stays empty, so toString shows both as unknown. Only the
        // isAdreno result chooses between EXPERIMENTAL and UNSUPPORTED.
        return new Gpu(soc, 0, "", adreno ? Level.EXPERIMENTAL : Level.UNSUPPORTED,
                adreno ? MAINLINE : "-", "");
    }

    /**
     * Changes env in place, so the caller must pass a mutable map.
     */
    public static void applyAutoEnv(Gpu g, Map<String, String> env) {
        if (!g.tuDebug.isEmpty()) {
            String existing = env.get("TU_DEBUG");
            // Appends rather than replaces: an existing "noubwc" plus "sysmem" gives
            // "noubwc,sysmem". A second call on the same map appends the flag again.
            env.put("TU_DEBUG", (existing == null || existing.isEmpty()) ? g.tuDebug : existing + "," + g.tuDebug);
        }
        // The manufacturer test ignores case, and put overwrites any FD_DEV_FEATURES value already
        // in the map.
        if (g.adreno == 740 && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            env.put("FD_DEV_FEATURES", "enable_tp_ubwc_flag_hint=1");
        }
    }

    public static boolean hasKgsl() {
        // True only if the device node path exists; whether it can be opened is not checked.
        return new File("/dev/kgsl-3d0").exists();
    }

    /**
     * Each entry is {label, settings}. Settings are semicolon-separated KEY=VALUE pairs, and a
     * single value may hold comma-separated flags. Entry 0 has an empty string, meaning nothing is
     * changed. The number that starts each label equals the entry's array index.
     */
    public static final String[][] BISECT = {
            {"0 base (nada mudado)", ""},
            {"1 sem dynamic rendering nem stencil export", "REX_VULKAN_DYNAMIC_RENDERING=false;REX_DBZ3_VK_DISABLE_EXTENSIONS=VK_EXT_shader_stencil_export"},
            {"2 ir3 nopreamble", "IR3_SHADER_DEBUG=nopreamble"},
            {"3 ir3 nouboopt", "IR3_SHADER_DEBUG=nouboopt"},
            {"4 ir3 nofp16", "IR3_SHADER_DEBUG=nofp16"},
            {"5 sysmem (sem GMEM)", "TU_DEBUG=sysmem"},
            {"6 sem UBWC nem LRZ", "TU_DEBUG=noubwc,nolrz"},
            {"7 BC descomprimido", "REX_VULKAN_MASK_FEATURES=textureCompressionBC"},
            {"8 memoria num so buffer de 512 MB", "REX_DBZ3_VK_MAX_STORAGE_BUFFER_RANGE_MB=512"},
            {"9 sem robustez (robustBufferAccess, VK_EXT_robustness2)", "REX_VULKAN_MASK_FEATURES=robustBufferAccess;REX_DBZ3_VK_DISABLE_EXTENSIONS=VK_EXT_robustness2"},
            {"10 sincronizacao total (flushall,syncdraw)", "TU_DEBUG=flushall,syncdraw"},
            {"11 depth float32", "REX_VULKAN_DISABLE_DEPTH_UNORM24=true"},
    };
}
