/*
 * Producer for a one-time unlock step: once the gate's UserUnlockedCheck reports true, the first
 * call to win the checked flag runs the callback in callbackRef, at most once through notified,
 * then calls the finisher. Every call returns Unit.INSTANCE.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

public final class UnlockCheck extends MemberReference implements Producer {
    public final ConfigEntry gate;
    public final Finisher finisher;
    public final AtomicBoolean checked, notified;
    public final AtomicReference callbackRef;

    public UnlockCheck(ConfigEntry gate, AtomicBoolean checked, Finisher finisher, AtomicReference callbackRef, AtomicBoolean notified) {
        super(CompatHelper.class, "check", "run$check(Lnet/renvezo/appbatterytools/startup/UnlockStartup;Ljava/util/concurrent/atomic/AtomicBoolean;Lkotlin/jvm/functions/Function0;Ljava/util/concurrent/atomic/AtomicReference;Ljava/util/concurrent/atomic/AtomicBoolean;)V");
        this.gate = gate;
        this.checked = checked;
        this.finisher = finisher;
        this.callbackRef = callbackRef;
        this.notified = notified;
    }

    @Override
    public final Object produce() {
        // The gate is tested before the compareAndSet, so checked stays false while still locked
        // and a later call after unlock can still proceed.
        if (!((Boolean) ((UserUnlockedCheck) this.gate.value).produce()).booleanValue() || !this.checked.compareAndSet(false, true)) {
            return Unit.INSTANCE;
        }
        Producer producer = (Producer) this.callbackRef.get();
        if (producer != null && this.notified.compareAndSet(false, true)) {
            producer.produce();
        }
        this.finisher.finish();
        return Unit.INSTANCE;
    }
}
