/*
 * Static catalogue of the target apps this tool knows, with a lookup by package name and a builder
 * for the full set of feature keys. findByPackage scans the list linearly and accepts only a
 * unique match; collectFeatureNames flattens every entry's options into their keys, drops repeats
 * in list order and appends "enabled". Both read the apps list, built once when the class
 * initializes.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.renvezo.appbatterytools.R;

public abstract class KnownApps {
    /**
     * Each AppTarget takes, in order, a package name, a display label, a 64-character hex string
     * that several entries share and some leave empty, a tag, a detail string resource, and its
     * OptionItems, each pairing a key with a label resource. The 26 package names are all
     * distinct, so findByPackage returns the match or null; the 30 option keys are distinct too
     * and none is "enabled", giving collectFeatureNames 31 names. Tags repeat across entries, so a
     * tag does not identify one app.
     */
    public static final List apps = FixedSizeLists.asList(new AppTarget("com.sec.android.app.samsungapps", "Galaxy Store", "fba3af4e7757d9016e953fb3ee4671ca2bd9af725f9a53d52ed4a38eaaa08901", "galaxy-store-slot-playback-v3", R.string.store_banner_detail, ThemeColors.listOf(new OptionItem("store_banner", R.string.store_banner))), new AppTarget("com.samsung.android.sead", "Samsung display adjustment", "34df0e7a9f1cf1892e45c056b4973cd81ccf148a4050d11aea4ac5a65f900a42", "sead-camera-idle-worker-v1", R.string.sead_detail, ThemeColors.listOf(new OptionItem("sead_idle", R.string.sead_idle))), new AppTarget("jp.co.dawncorp.DigiPolice", "Digi Police", "70c0b904316960cb6797e20dc94ea7d96e39a0606b653f10c9367696e161fbd7", "digipolice-service-location-cleanup-v2", R.string.digi_detail, ThemeColors.listOf(new OptionItem("digipolice", R.string.digi_fix))), new AppTarget("com.microsoft.appmanager", "Link to Windows", "e843ee3da1195d6afb89caa3ce7427b08fc01fd878a24fa56e962c35c71d5e70", "windows-owned-resources-v1", R.string.windows_detail, FixedSizeLists.asList(new OptionItem("windows_database", R.string.windows_database), new OptionItem("windows_connections", R.string.windows_connections))), new AppTarget("com.govee.home", "Govee Home", "94257a44978717e568b00c24bfcc385ec2f1cfeaf42885bbeb3232c94907eb43", "framework-ble-wifi-v1", R.string.govee_detail, ThemeColors.listOf(new OptionItem("govee_wifi", R.string.ble_wifi))), new AppTarget("co.candyhouse.sesame2", "Sesame", "f2ac719bf1457a88171aecbcb97b64c5a58eef3af8414cbd7d92afc649fd68ab", "framework-ble-wifi-v1", R.string.ble_wifi_detail, ThemeColors.listOf(new OptionItem("sesame_wifi", R.string.ble_wifi))), new AppTarget("rakkashin.earpieceeq", "Earpiece EQ", "ef1e2b8d62d9b055b931674f611b31af5e9cdab0465a16294729985f892be6d6", "eq-route-computation-v1", R.string.eq_detail, ThemeColors.listOf(new OptionItem("eq_events", R.string.eq_events))), new AppTarget("com.eco.global.app", "ECOVACS HOME", "f0e8e70c959a6f949db626d464ade231caa6ff2ce652e5720ec4e41f6fef8be8", "ecovacs-matter-release-v1", R.string.ecovacs_detail, ThemeColors.listOf(new OptionItem("ecovacs_release", R.string.ecovacs_release))), new AppTarget("wni.WeathernewsTouch.jp", "Weathernews", "6ccb0ee3a9839b5a7c2b0e1eb8a744b73c730a4695863407efda6f92dd1798d9", "weather-owned-timer-v2", R.string.weather_timer_detail, ThemeColors.listOf(new OptionItem("weather_timer", R.string.weather_timer))), new AppTarget("com.samsung.android.oneconnect", "SmartThings", "34df0e7a9f1cf1892e45c056b4973cd81ccf148a4050d11aea4ac5a65f900a42", "smartthings-mdns-handoff-v1", R.string.smartthings_release_detail, ThemeColors.listOf(new OptionItem("smartthings_release", R.string.smartthings_release))), new AppTarget("com.tplink.iot", "Tapo", "38eff43efb59313414fb442cee16399d48452e3c4b016cc1f2d073e815e243d7", "tapo-failed-mdns-acquisition-v1", R.string.tapo_release_detail, ThemeColors.listOf(new OptionItem("tapo_release", R.string.tapo_release))), new AppTarget("com.adamrocker.android.input.simeji", "Simeji", "4e5a78c0450316e38afab3ecb6bac9932c095f2b34360c40129857b78657e24f", "simeji-sdk-anr-and-memory-v2", R.string.simeji_anr_detail, FixedSizeLists.asList(new OptionItem("simeji_anr", R.string.simeji_anr), new OptionItem("simeji_memory_trim", R.string.simeji_memory_trim))), new AppTarget("com.pryshedko.mtisland", "Dynamic Island (mtisland)", "63e05db5ac02a4147a134b5209edca396cce8c46a9edb09b3173d3d5c821341e", "island-memory-v2", R.string.island_detail, FixedSizeLists.asList(new OptionItem("island_previews", R.string.island_previews), new OptionItem("island_image_cache", R.string.island_image_cache), new OptionItem("island_gpu_trim", R.string.island_gpu_trim))), new AppTarget("jp.naver.line.android", "LINE", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("line_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.instagram.android", "Instagram", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("instagram_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.twitter.android", "X (Twitter)", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("twitter_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("app.morphe.android.youtube", "YouTube (Morphe)", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("youtube_morphe_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.google.android.youtube", "YouTube", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("youtube_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.google.android.googlequicksearchbox", "Google", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("google_app_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.samsung.android.app.smartcapture", "Samsung Capture", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("smartcapture_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.android.settings", "Settings", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("settings_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.arlosoft.macrodroid", "MacroDroid", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("macrodroid_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("com.samsung.android.email.provider", "Samsung Email", "", "android-bg-gpu-trim-v1", R.string.bg_gpu_trim_detail, ThemeColors.listOf(new OptionItem("samsung_email_bg_gpu_trim", R.string.bg_gpu_trim))), new AppTarget("jp.kamesan.android.multiple_picture_wallpaper_2", "Multiple Picture Wallpaper", "76e0239e873aac356a9a6ec0191cefbfa18d4800787659ffd224fed2a98628e7", "wallpaper-gpu-trim-v1", R.string.wallpaper_detail, ThemeColors.listOf(new OptionItem("wallpaper_trim", R.string.wallpaper_trim))), new AppTarget("app.landrop.landrop_flutter", "LANDrop", "0584d275bba139424710e7363a0466f985b3e520f418f39d97276392f30b95f9", "landrop-finished-engine-lock-v1", R.string.landrop_release_detail, ThemeColors.listOf(new OptionItem("landrop_release", R.string.landrop_release))), new AppTarget("com.samsung.android.mcfds", "Continuity Service", "34df0e7a9f1cf1892e45c056b4973cd81ccf148a4050d11aea4ac5a65f900a42", "continuity-complete-stop-batch-v1", R.string.continuity_cleanup_detail, ThemeColors.listOf(new OptionItem("continuity_cleanup", R.string.continuity_cleanup))));

    // Returns the only entry for the package, or null when none or more than one match.
    public static AppTarget findByPackage(String packageName) {
        Object found;
        // getClass is a null check: a null packageName throws NullPointerException before the scan
        // starts.
        packageName.getClass();
        Iterator it = apps.iterator();
        boolean matched = false;
        Object candidate = null;
        // Keeps walking after a hit, because a second hit for the same package must be detected.
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            Object next = it.next();
            if (((AppTarget) next).packageName.equals(packageName)) {
                // A second matching entry returns null at once; with packages A, B, A in order,
                // looking up A yields null.
                if (matched) {
                    return null;
                }
                candidate = next;
                matched = true;
            }
        }
        // found is always null after the loop; it becomes the candidate only when exactly one
        // entry matched.
        if (matched) {
            found = candidate;
        }
        return (AppTarget) found;
    }

    public static LinkedHashSet collectFeatureNames() {
        ArrayList options = new ArrayList();
        Iterator it = apps.iterator();
        while (it.hasNext()) {
            // Options from all entries land in one list in catalogue order, so key order follows
            // the entries and then each entry's own options.
            CollectionOps.addAll(options, ((AppTarget) it.next()).options);
        }
        ArrayList keys = new ArrayList(CollectionUtils.collectionSizeOrDefault(options));
        Iterator optionIterator = options.iterator();
        while (optionIterator.hasNext()) {
            keys.add(((OptionItem) optionIterator.next()).key);
        }
        int size = keys.size();
        Set keySet;
        // Set chosen by size: none gives EmptySets.INSTANCE, one gives a singleton, more are
        // copied into a LinkedHashSet that keeps first-seen order and drops repeats; keys x, y, x
        // become x, y.
        if (size != 0) {
            if (size != 1) {
                keySet = new LinkedHashSet(Maps.mapCapacity(keys.size()));
                Iterator keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    keySet.add(keyIterator.next());
                }
            } else {
                keySet = Collections.singleton(keys.get(0));
            }
        } else {
            keySet = EmptySets.INSTANCE;
        }
        // Copied into a new LinkedHashSet so one more element can be added, with capacity counted
        // for that extra slot.
        LinkedHashSet featureNames = new LinkedHashSet(Maps.mapCapacity(keySet.size() + 1));
        featureNames.addAll(keySet);
        // "enabled" goes last, so keys x and y give x, y, enabled. If an option key were ever
        // "enabled", this add would leave the set unchanged and that key would keep its earlier
        // position.
        featureNames.add("enabled");
        return featureNames;
    }
}
