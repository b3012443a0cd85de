package app.core;

import android.os.Handler;

public final class FragmentOwner implements ViewModelOwner, LifecycleProvider, SavedStateOwner {
    public ViewModelHolder viewModelHolder;
    public Handler handler;
    public DelegateHolder fragment;
    public ViewModelHolder hostFragment;

    @Override
    public final ActionCallback getLifecycle() {
        return this.hostFragment.mFragmentLifecycleRegistry;
    }

    @Override
    public final StateRegistry getSavedStateRegistry() {
        return this.hostFragment.getSavedStateRegistry();
    }

    @Override
    public final ModelStore getViewModelStore() {
        return this.hostFragment.getViewModelStore();
    }
}
