/*
 * Base type for Spannable text; implements none of its methods.
 */
package app.core;

import android.text.Spannable;

public abstract class AbstractSpannable implements Spannable {}
