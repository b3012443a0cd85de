/*
 * Value object for the result of running a command: exit code, standard output, standard error and
 * a flag for when root was unavailable. equals and hashCode cover all four fields, so two results
 * are equal only when every field matches.
 */
package app.core;

public final class CommandOutput {
    public final int exitCode;
    public final String stdout, stderr;
    public final boolean rootUnavailable;

    public CommandOutput(int exitCode, String stdout, String stderr, boolean rootUnavailable) {
        // getClass serves as a null check, so a null stderr throws NullPointerException here.
        stderr.getClass();
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
        this.rootUnavailable = rootUnavailable;
    }

    @Override // java.lang.Object
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof CommandOutput) {
                CommandOutput commandOutput = (CommandOutput) o;
                if (this.exitCode != commandOutput.exitCode || !this.stdout.equals(commandOutput.stdout) || !AttrResolver.areEqual(this.stderr, commandOutput.stderr) || this.rootUnavailable != commandOutput.rootUnavailable) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Builds left to right as h = h*31 + next field hash, starting from the exitCode hash.
        return Boolean.hashCode(this.rootUnavailable) + ((this.stderr.hashCode() + ((this.stdout.hashCode() + (Integer.hashCode(this.exitCode) * 31)) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "CommandOutput(exitCode=" + this.exitCode + ", stdout=" + this.stdout + ", stderr=" + this.stderr + ", rootUnavailable=" + this.rootUnavailable + ")";
    }
}
