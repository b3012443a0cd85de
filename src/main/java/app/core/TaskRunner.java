/*
 * Runs one of several small jobs chosen by a kind code, reading the job's two inputs from target
 * and argument so one Runnable class can serve every job. The jobs are: run a task and then
 * release a holder, log Xposed service metadata, run a callback and then re-lay-out a button,
 * prepare module providers, apply a typeface, copy a process's stderr into a buffer, and kill a
 * list of processes and report which ones survived. Kind 6 posts a PostedResult carrying the kill
 * outcome and resolved colors to the KillState's handler. Any other kind clears the busy state and
 * refreshes status unless the kill was cancelled. Callers must set target and argument to the
 * types each case casts to before calling run.
 */
package app.core;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import io.github.libxposed.service.IXposedService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.renvezo.appbatterytools.ModuleProvider;

public final class TaskRunner implements Runnable {

    /**
     * Selects the branch in run; 0 through 6 have their own cases and every other value goes to
     * the status-update branch.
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
                int[] stateSet = MaterialButton.N;
                // The callback runs first, so the layout requested below sees whatever it changed.
                runnable.run();
                LinearLayout.LayoutParams layoutParams = button.C;
                if (layoutParams != null) {
                    button.setLayoutParams(layoutParams);
                    button.C = null;
                    button.z = -2.14748365E9f;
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
                    } catch (Throwable th) {
                        // Close the reader, keeping the read failure as the cause
                        AttrResolver.closeFinally(bufferedReader, th);
                        throw th;
                    }
                    bufferedReader.close();
                } catch (Throwable th3) {
                    // Any read or close failure goes to CompatHelper.toFailure rather than being
                    // rethrown here.
                    CompatHelper.toFailure(th3);
                }
                return;
            }
            case 6: {
                List<ProcessInfo> snapshot = (List) this.target;
                KillState killState = (KillState) this.argument;
                ArrayList<ProcessInfo> killable = new ArrayList<>();
                for (ProcessInfo info : snapshot) {
                    if (ProcessFilter.isKillable(info)) {
                        killable.add(info);
                    }
                }
                ArrayList<Integer> pids = new ArrayList<>(IterableUtils.collectionSize(killable));
                for (ProcessInfo info : killable) {
                    pids.add(Integer.valueOf(info.pid));
                }
                // LinkedHashSet drops duplicate pids but keeps first-seen order, so [12, 40, 12]
                // becomes [12, 40].
                List<Integer> allPids = ListUtils.toList(new LinkedHashSet<>(pids));
                EmptyList emptyList = EmptyList.INSTANCE;
                CommandOutput probe;
                // With no killable pids no shell runs, and the result has empty lists and no
                // failure flag.
                if (allPids.isEmpty()) {
                    probe = new CommandOutput(emptyList, emptyList, false);
                } else {
                    // Joins the pids with spaces, for example "12 40", and uses that string both
                    // as the kill arguments and as the shell loop list.
                    String joined = ListUtils.joinToString(allPids, " ", null, 62);
                    // Kill the pids, then report for each one whether /proc still has it
                    ShellResult shellResult = ThemeColors.runShell("kill -9 " + joined + " 2>/dev/null || true; for p in " + joined
                            + "; do if [ -d /proc/$p ]; then echo ALIVE:$p; else echo DEAD:$p; fi; done");
                    if (shellResult.failed) {
                        // If the shell itself fails, every pid goes into the second (alive) list
                        // and the failure flag is set.
                        probe = new CommandOutput(emptyList, allPids, true);
                    } else {
                        ArrayList<Integer> dead = new ArrayList<>();
                        ArrayList<Integer> alive = new ArrayList<>();
                        HashMap<Integer, Boolean> deadByPid = new HashMap<>();
                        LineIterator lines = new LineIterator();
                        lines.text = shellResult.output;
                        // Orders the store of the text before the iterator starts reading it.
                        VarHandle.storeStoreFence();
                        // A later line for the same pid overrides an earlier one, and lines whose
                        // number does not parse are skipped.
                        while (lines.hasNext()) {
                            String line = StringUtils.trim((String) lines.next()).toString();
                            if (StringMatching.startsWith(line, "DEAD:")) {
                                Number pid = NumberParsing.toIntOrNull(StringUtils.removePrefix(line, "DEAD:"));
                                if (pid != null) {
                                    deadByPid.put(pid.intValue(), Boolean.TRUE);
                                }
                                continue;
                            }
                            if (line.startsWith("ALIVE:")) {
                                Number pid = NumberParsing.toIntOrNull(StringUtils.removePrefix(line, "ALIVE:"));
                                if (pid != null) {
                                    deadByPid.put(pid.intValue(), Boolean.FALSE);
                                }
                            }
                        }
                        for (Number pid : allPids) {
                            int intValue = pid.intValue();
                            // Only an explicit DEAD line counts as dead, so a pid with no line or
                            // an ALIVE line is listed as alive; for output "DEAD:12" with pids
                            // [12, 40], the result is dead [12] and alive [40].
                            boolean isDead = AttrResolver.areEqual(deadByPid.get(intValue), Boolean.TRUE);
                            Integer boxed = intValue;
                            if (isDead) {
                                dead.add(boxed);
                                continue;
                            }
                            alive.add(boxed);
                        }
                        probe = new CommandOutput(dead, alive, false);
                    }
                }
                // Colors are resolved on this thread and sent along with the probe in the posted
                // result.
                AttrResolver colors = ThemeColors.resolveColors();
                Handler handler = killState.handler;
                PostedResult postedResult = new PostedResult((byte) 1);
                postedResult.state = killState;
                postedResult.result = probe;
                postedResult.colors = colors;
                // Orders the three field stores before post hands the object to the handler's
                // thread.
                VarHandle.storeStoreFence();
                handler.post(postedResult);
                return;
            }
            default: {
                KillState killState2 = (KillState) this.target;
                AttrResolver colors2 = (AttrResolver) this.argument;
                // A cancelled kill leaves busy, status and colors unchanged.
                if (!killState2.cancelled.get()) {
                    // Clears busy before the status text and colors are refreshed.
                    killState2.busy.set(false);
                    killState2.updateStatus(false, null);
                    killState2.applyColors(colors2);
                }
                return;
            }
        }
    }
}
