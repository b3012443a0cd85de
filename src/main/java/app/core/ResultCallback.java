/*
 * Callback interface that receives an AttrResolver as its single result.
 */
package app.core;

public interface ResultCallback {
    void onResult(AttrResolver result);
}
