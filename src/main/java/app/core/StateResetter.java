/*
 * Clears the saved and stopped flags of the host's view model holder, then runs the child reset
 * hook if the store holds a non-null entry. Nothing happens while the holder has no host.
 */
package app.core;

public final class StateResetter {
    public FragmentOwner host;

    public final void resetState() {
        ViewModelHolder holder = this.host.viewModelHolder;
        if (holder.host != null) {
            holder.stateSaved = false;
            holder.stopped = false;
            // getClass() serves only as a null check and throws if config is missing.
            holder.config.getClass();
            // The reset hook runs once, on the first non-null entry.
            for (Object entry : holder.store.getAll()) {
                if (entry != null) {
                    ChildStateHelper.reset();
                    return;
                }
            }
        }
    }
}
