/*
 * Attaches behaviour to Android widgets through one helper class, where the byte `type` decides
 * what `target` and `delegate` hold. With an EditText it installs emoji handling: a text watcher,
 * a shared editable factory, and wrapping of key listeners and input connections. With a seek bar
 * it rebuilds the indeterminate and progress drawables as rounded, clipped shapes. Other methods
 * read the same two fields as an action-mode callback with its compat delegate, a hook target with
 * its session, a font-result holder with its executor, or a card view. Each method casts the
 * fields to the types it needs, so it must only be called on an instance built for that role.
 */
package app.core;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsSeekBar;
import android.widget.EditText;

import com.google.android.material.card.MaterialCardView;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedInterfaceWrapper;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Executable;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EditTextHelper implements ActionModeCallback, EmojiProcessCallback {

    /**
     * Order matters: applyAttributes reads index 0 as the indeterminate drawable and index 1 as
     * the progress drawable.
     */
    public static final int[] INDETERMINATE_ATTRS = {
        android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable
    };

    /**
     * Set once by a constructor: 0 for a seek bar, 4 for an EditText and 8 for the inner watcher
     * helper. applyAttributes takes its seek-bar path only for 0.
     */
    public final byte type;

    /**
     * The widget, callback, spannable or executable that a method works on; which one depends on
     * the role.
     */
    public Object target;

    /**
     * The helper state for the role, for example a HelperHolder, an EmojiTextWatcher, a
     * CompatDelegate, a HookSession, a HandlerExecutor, a MaterialCardView or the first rounded
     * Bitmap.
     */
    public Object delegate;

    /**
     * Builds an inner helper of type 8 whose delegate is the text watcher, then stores that helper
     * in a HelperHolder as this.delegate. setEmojiEnabled and wrapKeyListener later reach the
     * watcher through delegate.helper.delegate.
     */
    public EditTextHelper(EditText editText) {
        this.type = 4;
        this.target = editText;
        HelperHolder holder = new HelperHolder();
        EditTextHelper helper = new EditTextHelper((byte) 8);
        helper.target = editText;
        EmojiTextWatcher watcher = new EmojiTextWatcher();
        watcher.editText = editText;
        // The watcher starts enabled, so setEmojiEnabled(true) does nothing until emoji handling
        // has first been turned off.
        watcher.enabled = true;
        // The fence orders the watcher's field writes before the reference is stored, so readers
        // never see a half-built watcher.
        VarHandle.storeStoreFence();
        helper.delegate = watcher;
        editText.addTextChangedListener(watcher);
        // Double-checked creation of the shared factory. The outer check skips the lock once the
        // factory exists, and the inner check under LOCK stops two threads from each creating one.
        if (EmojiEditableFactory.instance == null) {
            Object lock = EmojiEditableFactory.LOCK;
            synchronized (lock) {
                if (EmojiEditableFactory.instance == null) {
                    EmojiEditableFactory factory = new EmojiEditableFactory();
                    try {
                        // Passing false loads the class without running its static initializers.
                        // If the lookup throws, watcherClass stays unset and the factory is still
                        // installed.
                        EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false,
                                EmojiEditableFactory.class.getClassLoader());
                    } catch (Throwable e) {
                        // class not available; the watcher class stays unset
                    }
                    // The instance is assigned only after the watcher-class lookup, so the factory
                    // is published after that field has been attempted.
                    EmojiEditableFactory.instance = factory;
                }
            }
        }
        // Every EditText built this way shares the same factory instance.
        editText.setEditableFactory(EmojiEditableFactory.instance);
        VarHandle.storeStoreFence();
        holder.helper = helper;
        VarHandle.storeStoreFence();
        this.delegate = holder;
    }

    @Override
    public final Object getResult() {
        // Returns the spannable that handleEmoji created lazily, or null when no emoji span was
        // added.
        return (EmojiSpannable) this.target;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode2 actionMode, MenuBuilder menu) {
        // Requests new window insets on the sub-decor before handing preparation to the wrapped
        // callback.
        ViewGroup viewGroup = ((CompatDelegate) this.delegate).subDecor;
        WeakHashMap weakHashMap = ViewCache.viewMap;
        ViewInsetsCompat.requestApplyInsets(viewGroup);
        return ((ActionModeCallback) this.target).onPrepareActionMode(actionMode, menu);
    }

    /**
     * The wrapped callback is told first. The delegate then cancels a pending popup show, fades
     * out the action-mode view, reports the finished mode, clears it and refreshes insets and back
     * handling.
     */
    @Override
    public final void onDestroyActionMode(ActionMode2 actionMode) {
        ((ActionModeCallback) this.target).onDestroyActionMode(actionMode);
        CompatDelegate compatDelegate = (CompatDelegate) this.delegate;
        // The pending show runnable is removed only when a popup exists.
        if (compatDelegate.actionModePopup != null) {
            compatDelegate.window.getDecorView().removeCallbacks(compatDelegate.showPopupRunnable);
        }
        if (compatDelegate.actionModeView != null) {
            // A running fade is cancelled so that two animators do not drive the same view's
            // alpha.
            ViewPropertyAnimation previous = compatDelegate.fadeAnimator;
            if (previous != null) {
                previous.cancel();
            }
            ViewPropertyAnimation fadeAnimator = ViewCache.animate(compatDelegate.actionModeView);
            fadeAnimator.alpha(0.0f);
            compatDelegate.fadeAnimator = fadeAnimator;
            // The listener gets its owner and a fence before it is attached, so the animator only
            // sees it fully set up.
            FadeListener fadeListener = new FadeListener((byte) 2);
            fadeListener.owner = this;
            VarHandle.storeStoreFence();
            fadeAnimator.setListener(fadeListener);
        }
        // The compat callback receives the mode being finished before the field is cleared.
        compatDelegate.compatCallback.onSupportActionModeFinished(compatDelegate.actionMode);
        compatDelegate.actionMode = null;
        ViewGroup viewGroup = compatDelegate.subDecor;
        WeakHashMap weakHashMap = ViewCache.viewMap;
        ViewInsetsCompat.requestApplyInsets(viewGroup);
        // This runs after actionMode is set to null, so it sees that no action mode is active.
        compatDelegate.updateBackCallbackState();
    }

    @Override
    public final boolean onActionItemClicked(ActionMode2 actionMode, MenuItem menuItem) {
        return ((ActionModeCallback) this.target).onActionItemClicked(actionMode, menuItem);
    }

    /**
     * Returns true in every case. When bit 4 of the flags is set the emoji is skipped; for
     * example, flags 5 gives 5 & 4 = 4 and no span is added, while flags 3 gives 0 and a span is
     * added. The spannable is created on the first emoji: a Spannable input is used directly, and
     * any other sequence is copied into a SpannableString.
     */
    @Override
    public final boolean handleEmoji(CharSequence charSequence, int i, int i2, MetadataCodepoint metadataCodepoint) {
        if ((metadataCodepoint.flags & 4) > 0) {
            return true;
        }
        if (((EmojiSpannable) this.target) == null) {
            this.target = new EmojiSpannable(charSequence instanceof Spannable ? (Spannable) charSequence : new SpannableString(charSequence));
        }
        ((ViewFactory) this.delegate).getClass();
        // The new span starts with width -1 and ratio 1.0 and holds the codepoint metadata; the
        // fence publishes these fields before the span is attached.
        EmojiSpan emojiSpan = new EmojiSpan();
        emojiSpan.fontMetrics = new Paint.FontMetricsInt();
        emojiSpan.width = -1;
        emojiSpan.ratio = 1.0f;
        emojiSpan.metadata = metadataCodepoint;
        VarHandle.storeStoreFence();
        ((EmojiSpannable) this.target).setSpan(emojiSpan, i, i2, 33);
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode2 actionMode, MenuBuilder menu) {
        return ((ActionModeCallback) this.target).onCreateActionMode(actionMode, menu);
    }

    /**
     * Seek-bar role: delegate stays null until roundDrawable records the first bitmap it meets.
     */
    public EditTextHelper(AbsSeekBar absSeekBar) {
        this.type = 0;
        this.target = absSeekBar;
    }

    public EditTextHelper(byte b) {
        this.type = b;
    }

    /**
     * Number listeners and null are returned as they are. A listener that is already an
     * EmojiKeyListener is also returned as it is, so listeners are never wrapped twice. Any other
     * listener is wrapped.
     */
    public final KeyListener wrapKeyListener(KeyListener keyListener) {
        if (keyListener instanceof NumberKeyListener) {
            return keyListener;
        }
        ((EditTextHelper) ((HelperHolder) this.delegate).helper).getClass();
        if (!(keyListener instanceof EmojiKeyListener)) {
            if (keyListener == null) {
                return null;
            }
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            }
            EmojiKeyListener emojiKeyListener = new EmojiKeyListener();
            emojiKeyListener.wrapped = keyListener;
            VarHandle.storeStoreFence();
            return emojiKeyListener;
        }
        return keyListener;
    }

    /**
     * Hooks the Executable held in target through the session's Xposed wrapper in PROTECTIVE
     * exception mode. A HookerBridge carrying the session and the caller's hooker is the
     * interceptor, and the returned handle is checked for null.
     */
    public final XposedInterface.HookHandle hook2(XposedInterface.Hooker hooker) {
        HookSession session = (HookSession) this.delegate;
        XposedInterface.HookBuilder builder = ((XposedInterfaceWrapper) session.xposed).hook((Executable) this.target)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE);
        HookerBridge bridge = new HookerBridge((byte) 0);
        bridge.session = session;
        bridge.hooker = hooker;
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle handle = builder.intercept(bridge);
        handle.getClass();
        return handle;
    }

    /**
     * Type 0 replaces the seek bar's drawables. Every other type reads attribute index 14 of the
     * TextView styleable and treats a missing value as true before applying it with
     * setEmojiEnabled.
     */
    public void applyAttributes(AttributeSet attributeSet, int i) {
        boolean booleanValue;
        switch (this.type) {
            case 0:
                AbsSeekBar absSeekBar = (AbsSeekBar) this.target;
                EventHandler attributes = EventHandler.obtain(i, 0, absSeekBar.getContext(), attributeSet, INDETERMINATE_ATTRS);
                Drawable indeterminateDrawable = attributes.getDrawable(0);
                if (indeterminateDrawable != null) {
                    // Animations are rebuilt frame by frame, with each frame rounded and clipped.
                    // The frame durations and the one-shot setting are kept, and level 10000 is
                    // the maximum drawable level, so every clip starts fully shown.
                    if (indeterminateDrawable instanceof AnimationDrawable) {
                        AnimationDrawable animationDrawable = (AnimationDrawable) indeterminateDrawable;
                        int numberOfFrames = animationDrawable.getNumberOfFrames();
                        AnimationDrawable animationDrawable2 = new AnimationDrawable();
                        animationDrawable2.setOneShot(animationDrawable.isOneShot());
                        for (int i2 = 0; i2 < numberOfFrames; i2++) {
                            Drawable frame = roundDrawable(animationDrawable.getFrame(i2), true);
                            frame.setLevel(10000);
                            animationDrawable2.addFrame(frame, animationDrawable.getDuration(i2));
                        }
                        animationDrawable2.setLevel(10000);
                        indeterminateDrawable = animationDrawable2;
                    }
                    absSeekBar.setIndeterminateDrawable(indeterminateDrawable);
                }
                Drawable progressDrawable = attributes.getDrawable(1);
                if (progressDrawable != null) {
                    // The top-level progress drawable is not clipped; inside roundDrawable, only
                    // layers with the progress or secondaryProgress id are clipped.
                    absSeekBar.setProgressDrawable(roundDrawable(progressDrawable, false));
                }
                attributes.recycle();
                return;
            default:
                TypedArray typedArray = ((EditText) this.target).getContext().obtainStyledAttributes(attributeSet, Styleables.TEXT_VIEW, i, 0);
                try {
                    if (typedArray.hasValue(14)) {
                        booleanValue = typedArray.getBoolean(14, true);
                    } else {
                        booleanValue = true;
                    }
                } finally {
                    // Recycling in finally frees the array even when reading fails; the emoji
                    // setting is applied only after that.
                    typedArray.recycle();
                }
                setEmojiEnabled(booleanValue);
                return;
        }
    }

    /**
     * A null connection gives null, and an existing EmojiInputConnection comes back unchanged. Any
     * other connection is wrapped for the helper's EditText, and the final cast matches that
     * result.
     */
    public final EmojiInputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        HelperHolder holder = (HelperHolder) this.delegate;
        InputConnection result;
        if (inputConnection == null) {
            holder.getClass();
            result = null;
        } else {
            EditTextHelper helper = (EditTextHelper) holder.helper;
            helper.getClass();
            if (!(inputConnection instanceof EmojiInputConnection)) {
                EditText editText = (EditText) helper.target;
                ViewFactory viewFactory = new ViewFactory((byte) 15);
                EmojiInputConnection emojiConnection = new EmojiInputConnection(inputConnection, false);
                emojiConnection.textView = editText;
                emojiConnection.helper = viewFactory;
                if (EventBus.instance != null) {
                    EventBus eventBus = EventBus.peek();
                    // Extras are written only when EventBus.instance is set, the load state is 1
                    // and editorInfo is present. The bundle is created if it is missing, and
                    // replaceAll is always set to false.
                    if (eventBus.getLoadState() == 1 && editorInfo != null) {
                        if (editorInfo.extras == null) {
                            editorInfo.extras = new Bundle();
                        }
                        EventPoster eventPoster = eventBus.poster;
                        eventPoster.getClass();
                        BaseBundle extras = editorInfo.extras;
                        // metadata version from the metadata table, 0 when the field is absent
                        FlatTable table = (MetadataTable) eventPoster.scheduler.metadata;
                        int offset = table.offset(4);
                        extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion",
                                offset != 0 ? table.buffer.getInt(offset + table.position) : 0);
                        editorInfo.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
                    }
                }
                VarHandle.storeStoreFence();
                inputConnection = emojiConnection;
            }
            result = inputConnection;
        }
        return (EmojiInputConnection) result;
    }

    /**
     * Status 0 posts a TaskRunnable that carries the typeface. Any other status, such as -3, posts
     * a FailureRunnable with that status as its reason. Both run on the executor held in delegate.
     */
    public final void applyFontResult(TypefaceResult fontResult) {
        HandlerExecutor handlerExecutor = (HandlerExecutor) this.delegate;
        HelperHolder holder = (HelperHolder) this.target;
        int status = fontResult.status;
        if (status == 0) {
            Typeface typeface = fontResult.typeface;
            TaskRunnable taskRunnable = new TaskRunnable((byte) 1);
            taskRunnable.target = holder;
            taskRunnable.value = typeface;
            VarHandle.storeStoreFence();
            handlerExecutor.execute(taskRunnable);
            return;
        }
        FailureRunnable failureRunnable = new FailureRunnable();
        failureRunnable.callback = holder;
        failureRunnable.reason = status;
        VarHandle.storeStoreFence();
        handlerExecutor.execute(failureRunnable);
    }

    public final void setEmojiEnabled(boolean z) {
        EmojiTextWatcher watcher = (EmojiTextWatcher) ((EditTextHelper) ((HelperHolder) this.delegate).helper).delegate;
        // Setting the same value again does nothing. A change first removes any pending init
        // callback under the EventBus write lock, so a later load does not fire for a stale state.
        if (watcher.enabled != z) {
            if (watcher.initCallback != null) {
                EventBus eventBus = EventBus.peek();
                EmojiInitCallback callback = watcher.initCallback;
                eventBus.getClass();
                CompatHelper.checkNotNull(callback, "initCallback cannot be null");
                ReentrantReadWriteLock lock = eventBus.lock;
                lock.writeLock().lock();
                try {
                    eventBus.initCallbacks.remove(callback);
                } finally {
                    lock.writeLock().unlock();
                }
            }
            watcher.enabled = z;
            if (z) {
                // Enabling reprocesses the current text straight away using the load state at this
                // moment.
                EmojiTextWatcher.processText(watcher.editText, EventBus.peek().getLoadState());
            }
        }
    }

    /**
     * Saves the four values in contentPadding and applies content padding of each value plus the
     * matching side of shadowBounds. For example, 8,8,8,8 with shadowBounds = 2,3,2,3 gives
     * 10,11,10,11.
     */
    public final void setCardPadding(int i, int i2, int i3, int i4) {
        MaterialCardView materialCardView = (MaterialCardView) this.delegate;
        materialCardView.contentPadding.set(i, i2, i3, i4);
        Rect rect = materialCardView.shadowBounds;
        CardPaddingHelper.setContentPadding(materialCardView, i + rect.left, i2 + rect.top, i3 + rect.right, i4 + rect.bottom);
    }

    /**
     * Layer drawables are rebuilt with every child converted recursively, keeping ids, gravity,
     * size and insets. Bitmaps become rounded shader shapes, clipped when z is true. Any other
     * drawable is returned unchanged.
     */
    public final Drawable roundDrawable(Drawable drawable, boolean z) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int numberOfLayers = layerDrawable.getNumberOfLayers();
            Drawable[] drawableArr = new Drawable[numberOfLayers];
            for (int i = 0; i < numberOfLayers; i++) {
                int id = layerDrawable.getId(i);
                // Only layers whose id is progress or secondaryProgress get clipped children, so
                // the background layer is drawn at full width.
                drawableArr[i] = roundDrawable(layerDrawable.getDrawable(i),
                        id == android.R.id.progress || id == android.R.id.secondaryProgress);
            }
            LayerDrawable layerDrawable2 = new LayerDrawable(drawableArr);
            for (int i2 = 0; i2 < numberOfLayers; i2++) {
                layerDrawable2.setId(i2, layerDrawable.getId(i2));
                layerDrawable2.setLayerGravity(i2, layerDrawable.getLayerGravity(i2));
                layerDrawable2.setLayerWidth(i2, layerDrawable.getLayerWidth(i2));
                layerDrawable2.setLayerHeight(i2, layerDrawable.getLayerHeight(i2));
                layerDrawable2.setLayerInsetLeft(i2, layerDrawable.getLayerInsetLeft(i2));
                layerDrawable2.setLayerInsetRight(i2, layerDrawable.getLayerInsetRight(i2));
                layerDrawable2.setLayerInsetTop(i2, layerDrawable.getLayerInsetTop(i2));
                layerDrawable2.setLayerInsetBottom(i2, layerDrawable.getLayerInsetBottom(i2));
                layerDrawable2.setLayerInsetStart(i2, layerDrawable.getLayerInsetStart(i2));
                layerDrawable2.setLayerInsetEnd(i2, layerDrawable.getLayerInsetEnd(i2));
            }
            drawable = layerDrawable2;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Only the first bitmap is recorded; later calls do not replace it.
            if (((Bitmap) this.delegate) == null) {
                this.delegate = bitmap;
            }
            // Eight radii are x and y for each of the four corners, so every corner is rounded by
            // 5 pixels.
            float[] fArr = new float[8];
            for (int i3 = 0; i3 < 8; i3++) {
                fArr[i3] = 5.0f;
            }
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(fArr, null, null));
            Shader.TileMode tileMode = Shader.TileMode.REPEAT;
            // The bitmap repeats horizontally and clamps vertically.
            BitmapShader bitmapShader = new BitmapShader(bitmap, tileMode, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);
            shapeDrawable.getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());
            drawable = shapeDrawable;
            if (z) {
                // Gravity 3 is Gravity.LEFT and orientation 1 is ClipDrawable.HORIZONTAL, so the
                // shape is revealed from the left as the level rises.
                return new ClipDrawable(shapeDrawable, 3, 1);
            }
        }
        return drawable;
    }
}
