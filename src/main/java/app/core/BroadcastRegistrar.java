package app.core;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

/**
 * Abstract base with two uses that share two untyped fields. Built with a ReceiverHost, it
 * registers a StateChangeReceiver for the subclass's IntentFilter. Built with a Context, it caches
 * wrappers for CompatMenuItem instances. Each instance must only call the methods that match its
 * constructor, since the casts assume those types.
 */
public abstract class BroadcastRegistrar {
    public Object host;
    public Object registeredReceiver;

    public abstract IntentFilter createFilter();

    public abstract int getItemCount();

    public abstract void refresh();

    public BroadcastRegistrar(Context context) {
        this.registeredReceiver = context;
    }

    public BroadcastRegistrar(ReceiverHost receiverHost) {
        this.host = receiverHost;
    }

    public final void unregister() {
        StateChangeReceiver stateChangeReceiver = (StateChangeReceiver) this.registeredReceiver;
        if (stateChangeReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that is ignored, and the field is cleared either way.
            try {
                ((ReceiverHost) this.host).context.unregisterReceiver(stateChangeReceiver);
            } catch (IllegalArgumentException unused) {
            }
            this.registeredReceiver = null;
        }
    }

    public final MenuItem wrapMenuItem(MenuItem menuItem) {
        if (!(menuItem instanceof CompatMenuItem)) {
            return menuItem;
        }
        CompatMenuItem compatItem = (CompatMenuItem) menuItem;
        // The map is created on the first compat item; non-compat items were returned above
        // without touching it.
        if (((CompactMap) this.host) == null) {
            this.host = new CompactMap(0);
        }
        // One cached wrapper per item, so repeated calls for the same item return the same
        // wrapper.
        MenuItem wrapped = (MenuItem) ((CompactMap) this.host).get(menuItem);
        if (wrapped == null) {
            wrapped = new MenuItemWrapper((Context) this.registeredReceiver, compatItem);
            ((CompactMap) this.host).put(compatItem, wrapped);
        }
        return wrapped;
    }

    public final void register() {
        // Unregistering first keeps at most one registration, and an empty filter leaves nothing
        // registered.
        unregister();
        IntentFilter createFilter = createFilter();
        if (createFilter.countActions() == 0) {
            return;
        }
        // The receiver object is created once and reused on each later registration.
        if (((StateChangeReceiver) this.registeredReceiver) == null) {
            this.registeredReceiver = new StateChangeReceiver(this, (byte) 0);
        }
        ((ReceiverHost) this.host).context.registerReceiver((StateChangeReceiver) this.registeredReceiver, createFilter);
    }
}
