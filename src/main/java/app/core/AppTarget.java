/*
 * One target app of the KnownApps catalogue: its package name, display label, the SHA-256 of its
 * signing certificate (empty when any signer is accepted), the discovery contract, the resource of
 * its detail text and its OptionItems.
 */
package app.core;

import java.util.List;

public final class AppTarget {
    public final String packageName;
    public final String label;
    public final String signatureSha256;
    public final String contract;
    public final int detail;
    public final List options;

    public AppTarget(String packageName, String label, String signatureSha256, String contract, int detail, List options) {
        this.packageName = packageName;
        this.label = label;
        this.signatureSha256 = signatureSha256;
        this.contract = contract;
        this.detail = detail;
        this.options = options;
    }
}
