/*
 * A text field's end icon button, whose content description is refreshed for accessibility.
 */
package app.core;

import com.google.android.material.internal.CheckableImageButton;

public final class ButtonHolder {
    public CheckableImageButton endIconButton;
}
