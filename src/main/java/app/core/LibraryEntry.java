/*
 * One entry of the licences catalogue, as LicensesActivity reads it from the bundled
 * legal/libraries.json asset. asset is the asset path of the licence text; notice is either
 * another asset path starting with "legal/" or a literal notice text, and is empty when the entry
 * has no notice. The entry with id "project" stands for the app itself.
 */
package app.core;

public final class LibraryEntry {
    public final String id;
    public final String title;
    public final String license;
    public final String asset;
    /**
     * Empty when the catalogue gives no version.
     */
    public final String version;
    public final String notice;

    public LibraryEntry(String id, String title, String license, String asset, String version, String notice) {
        // getClass serves as a null check, so every field can be read without one.
        id.getClass();
        title.getClass();
        license.getClass();
        asset.getClass();
        version.getClass();
        notice.getClass();
        this.id = id;
        this.title = title;
        this.license = license;
        this.asset = asset;
        this.version = version;
        this.notice = notice;
    }
}
