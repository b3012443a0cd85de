/*
 * Abstract base that only combines the component-callback, context-menu and several package
 * interfaces into one type, without implementing any of their methods.
 */
package app.core;

import android.content.ComponentCallbacks;
import android.view.View;

public abstract class ComponentBase implements ComponentCallbacks, View.OnCreateContextMenuListener, LifecycleProvider, Trackable, Dismissible, Saveable {
}
