/*
 * Runs one of several small jobs chosen by a kind code, reading the job's two inputs from target
 * and argument so one Runnable class can serve every job. The jobs are: run a task and then
 * release a holder, log Xposed service metadata, run a callback and then re-lay-out a button,
 * prepare module providers, apply a typeface and copy a process's stderr into a buffer. (The
 * process-kill jobs of another version, kind 6 and the status update, are left out: their
 * KillState, ProcessInfo and PostedResult are not part of this program.) Callers must set target and argument to the
 * types each case casts to before calling run.
 */
package app.core;

import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import io.github.libxposed.service.IXposedService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import net.renvezo.appbatterytools.ModuleProvider;

public final class TaskRunner implements Runnable {

    /**
     * Selects the branch in run; 0 through 5 have their own cases and other values do nothing.
     */
    public final byte kind;

    /**
     * First input of the selected job; its type depends on kind, for example a ReleasableTask for
     * 0 or a Process for 5.
     */
    public Object target;

    /**
     * Second input of the selected job, for example the Runnable to run for kind 0 or the
     * StringBuilder that receives stderr for kind 5.
     */
    public Object argument;

    public TaskRunner(byte kind) {
        this.kind = kind;
    }

    public TaskRunner(byte kind, Object target, Object argument) {
        this(kind);
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ReleasableTask releasable = (ReleasableTask) this.target;
                Runnable mainTask = (Runnable) this.argument;
                // Throws NullPointerException before the task runs if no holder was set.
                releasable.getClass();
                try {
                    mainTask.run();
                } finally {
                    // Release runs even when the task throws, and the task's exception still
                    // propagates afterwards.
                    releasable.release();
                }
                return;
            }
            case 1: {
                ServiceHolder holder = (ServiceHolder) this.target;
                String label = (String) this.argument;
                // The outer catch turns any RuntimeException from these calls, including a null
                // service or name, into a METADATA_UNAVAILABLE warning, so run returns normally.
                try {
                    IXposedService service;
                    int apiVersion;
                    try {
                        service = holder.service;
                        apiVersion = service.getApiVersion();
                    } catch (RemoteException e) {
                        throw new XposedServiceException(e);
                    }
                    String frameworkName;
                    try {
                        frameworkName = service.getFrameworkName();
                    } catch (RemoteException e2) {
                        throw new XposedServiceException(e2);
                    }
                    // A null framework name throws here and is reported by the outer catch instead
                    // of being logged as connected.
                    frameworkName.getClass();
                    long frameworkVersionCode;
                    try {
                        frameworkVersionCode = service.getFrameworkVersionCode();
                    } catch (RemoteException e3) {
                        throw new XposedServiceException(e3);
                    }
                    Log.i("OneUIModsBinder", "CONNECTED " + label + " api=" + apiVersion + " framework=" + frameworkName + " version=" + frameworkVersionCode);
                    return;
                } catch (RuntimeException e4) {
                    Log.w("OneUIModsBinder", "METADATA_UNAVAILABLE " + label, e4);
                    return;
                }
            }
            case 2: {
                MaterialButton button = (MaterialButton) this.target;
                Runnable runnable = (Runnable) this.argument;
                int[] stateSet = MaterialButton.CHECKED_STATE_SET;
                // The callback runs first, so the layout requested below sees whatever it changed.
                runnable.run();
                LinearLayout.LayoutParams layoutParams = button.originalLayoutParams;
                if (layoutParams != null) {
                    button.setLayoutParams(layoutParams);
                    button.originalLayoutParams = null;
                    button.originalWidth = -2.14748365E9f;
                }
                // Layout is requested on both paths, not only when stored params were applied.
                button.requestLayout();
                return;
            }
            case 3:
                ModuleProvider.prepareAll((List) this.target, (ModuleProvider) this.argument);
                return;
            case 4:
                ((ThemeColors) this.target).applyTypeface((Typeface) this.argument);
                return;
            case 5: {
                Process process = (Process) this.target;
                StringBuilder sb = (StringBuilder) this.argument;
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    try {
                        // Appends each stderr line and restores the newline that readLine strips;
                        // the loop ends only when the stream reaches end of input.
                        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                            sb.append(line);
                            sb.append('\n');
                        }
                    } catch (Throwable readError) {
                        // Close the reader, keeping the read failure as the cause
                        AttrResolver.closeFinally(bufferedReader, readError);
                        throw readError;
                    }
                    bufferedReader.close();
                } catch (Throwable error) {
                    // Any read or close failure goes to CompatHelper.toFailure rather than being
                    // rethrown here.
                    CompatHelper.toFailure(error);
                }
                return;
            }
        }
    }
}
