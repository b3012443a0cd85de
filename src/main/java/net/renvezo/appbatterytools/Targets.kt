/*
 * Holds a fixed catalogue of the apps this module acts on, where each Target pairs a package name
 * with a display name, a certificate string, a rule identifier, a detail string resource and the
 * options that can be switched for it. Package names are kept as constants, and the list reuses
 * those constants. Callers look an entry up by package with find. optionKeys flattens every option
 * key from the same list into one set and adds "enabled", so the list in all feeds both lookups.
 */
package net.renvezo.appbatterytools

object Targets {
    const val AUTHORITY = "net.renvezo.appbatterytools.module"
    const val AREA_PREFERENCES = "titanium"
    const val AREA_KEY = "IS_ARROWED_AREA_NOTIFICATION"

    const val DIGIPOLICE = "jp.co.dawncorp.DigiPolice"
    const val SEAD = "com.samsung.android.sead"
    const val WINDOWS = "com.microsoft.appmanager"
    const val GOVEE = "com.govee.home"
    const val SESAME = "co.candyhouse.sesame2"
    const val ECOVACS = "com.eco.global.app"
    const val WEATHER = "wni.WeathernewsTouch.jp"
    const val SMARTTHINGS = "com.samsung.android.oneconnect"
    const val TAPO = "com.tplink.iot"
    const val SIMEJI = "com.adamrocker.android.input.simeji"
    const val LANDROP = "app.landrop.landrop_flutter"
    const val ISLAND = "com.pryshedko.mtisland"
    const val EQ = "rakkashin.earpieceeq"
    const val WALLPAPER = "jp.kamesan.android.multiple_picture_wallpaper_2"
    const val CONTINUITY = "com.samsung.android.mcfds"
    const val GALAXY_STORE = "com.sec.android.app.samsungapps"
    /**
     * Unlike the constants above it, this is not a package name: it is the option key of the
     * Galaxy Store target.
     */
    const val STORE_BANNER = "store_banner"

    /**
     * Only the Digi Police entry uses these two constants; every other target writes its
     * certificate and rule inline.
     */
    const val CERTIFICATE = "70c0b904316960cb6797e20dc94ea7d96e39a0606b653f10c9367696e161fbd7"
    const val RULE = "digipolice-service-location-cleanup-v2"

    /**
     * key is the string that ends up in optionKeys; label holds a string resource id, since every
     * entry in all passes an R.string value here.
     */
    data class Option(val key: String, val label: Int)
    /**
     * Neither certificate nor rule is unique per target. Samsung display adjustment, SmartThings
     * and Continuity Service share one certificate string, and Govee Home and Sesame share the
     * rule "framework-ble-wifi-v1". Only packageName is matched by find.
     */
    data class Target(
        val packageName: String,
        val name: String,
        val certificate: String,
        val rule: String,
        val detail: Int,
        val options: List<Option>,
    )

    /**
     * Callers get the targets in this order, and optionKeys walks them in the same order. Each
     * entry has one option except Link to Windows, which has two.
     */
    val all = listOf(
        Target(GALAXY_STORE, "Galaxy Store", "fba3af4e7757d9016e953fb3ee4671ca2bd9af725f9a53d52ed4a38eaaa08901", "galaxy-store-slot-playback-v3", R.string.store_banner_detail, listOf(Option(STORE_BANNER, R.string.store_banner))),
        Target(SEAD, "Samsung display adjustment", "34df0e7a9f1cf1892e45c056b4973cd81ccf148a4050d11aea4ac5a65f900a42", "sead-camera-idle-worker-v1", R.string.sead_detail, listOf(Option("sead_idle", R.string.sead_idle))),
        Target(DIGIPOLICE, "Digi Police", CERTIFICATE, RULE, R.string.digi_detail, listOf(Option("digipolice", R.string.digi_fix))),
        Target(WINDOWS, "Link to Windows", "e843ee3da1195d6afb89caa3ce7427b08fc01fd878a24fa56e962c35c71d5e70", "windows-owned-resources-v1", R.string.windows_detail, listOf(Option("windows_database", R.string.windows_database), Option("windows_connections", R.string.windows_connections))),
        Target(GOVEE, "Govee Home", "94257a44978717e568b00c24bfcc385ec2f1cfeaf42885bbeb3232c94907eb43", "framework-ble-wifi-v1", R.string.govee_detail, listOf(Option("govee_wifi", R.string.ble_wifi))),
        Target(SESAME, "Sesame", "f2ac719bf1457a88171aecbcb97b64c5a58eef3af8414cbd7d92afc649fd68ab", "framework-ble-wifi-v1", R.string.ble_wifi_detail, listOf(Option("sesame_wifi", R.string.ble_wifi))),
        Target(EQ, "Earpiece EQ", "ef1e2b8d62d9b055b931674f611b31af5e9cdab0465a16294729985f892be6d6", "eq-route-computation-v1", R.string.eq_detail, listOf(Option("eq_events", R.string.eq_events))),
        Target(ECOVACS, "ECOVACS HOME", "f0e8e70c959a6f949db626d464ade231caa6ff2ce652e5720ec4e41f6fef8be8", "ecovacs-matter-release-v1", R.string.ecovacs_detail, listOf(Option("ecovacs_release", R.string.ecovacs_release))),
        Target(WEATHER, "Weathernews", "6ccb0ee3a9839b5a7c2b0e1eb8a744b73c730a4695863407efda6f92dd1798d9", "weather-owned-timer-v2", R.string.weather_timer_detail, listOf(Option("weather_timer", R.string.weather_timer))),
        Target(SMARTTHINGS, "SmartThings", "34df0e7a9f1cf1892e45c056b4973cd81ccf148a4050d11aea4ac5a65f900a42", "smartthings-mdns-handoff-v1", R.string.smartthings_release_detail, listOf(Option("smartthings_release", R.string.smartthings_release))),
        Target(TAPO, "Tapo", "38eff43efb59313414fb442cee16399d48452e3c4b016cc1f2d073e815e243d7", "tapo-failed-mdns-acquisition-v1", R.string.tapo_release_detail, listOf(Option("tapo_release", R.string.tapo_release))),
        Target(SIMEJI, "Simeji", "4e5a78c0450316e38afab3ecb6bac9932c095f2b34360c40129857b78657e24f", "simeji-sdk-anr-polling-v1", R.string.simeji_anr_detail, listOf(Option("simeji_anr", R.string.simeji_anr))),
        Target(ISLAND, "Dynamic Island (mtisland)", "63e05db5ac02a4147a134b5209edca396cce8c46a9edb09b3173d3d5c821341e", "widget-preview-reduce-v1", R.string.island_detail, listOf(Option("island_previews", R.string.island_previews))),
        Target(WALLPAPER, "Multiple Picture Wallpaper", "76e0239e873aac356a9a6ec0191cefbfa18d4800787659ffd224fed2a98628e7", "wallpaper-gpu-trim-v1", R.string.wallpaper_detail, listOf(Option("wallpaper_trim", R.string.wallpaper_trim))),
        Target(LANDROP, "LANDrop", "0584d275bba139424710e7363a0466f985b3e520f418f39d97276392f30b95f9", "landrop-finished-engine-lock-v1", R.string.landrop_release_detail, listOf(Option("landrop_release", R.string.landrop_release))),
        Target(CONTINUITY, "Continuity Service", "34df0e7a9f1cf1892e45c056b4973cd81ccf148a4050d11aea4ac5a65f900a42", "continuity-complete-stop-batch-v1", R.string.continuity_cleanup_detail, listOf(Option("continuity_cleanup", R.string.continuity_cleanup))),
    )

    /**
     * singleOrNull returns null both when no target has this package and when more than one does.
     * For example, find(TAPO) gives the Tapo entry, and an unknown package gives null. The list is
     * scanned on every call.
     */
    fun find(packageName: String) = all.singleOrNull { it.packageName == packageName }
    /**
     * This is a getter, so the set is rebuilt on every access. With the entries above it holds 17
     * distinct option keys plus "enabled", which belongs to no target, for 18 in all.
     */
    val optionKeys: Set<String>
        get() = all.flatMap { it.options }.map { it.key }.toSet() + "enabled"
}
