/*
 * Immutable value holding one parsed GSLB command: a numeric command code, a version that orders
 * commands from old to new, and the remaining header fields as arguments. The handler builds these
 * while parsing, and CommandSet compares their versions to drop stale ones. Two commands with the
 * same code, version and arguments are equal and hash alike.
 */
package app.httpdns.gslb;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * 代表一个gslb命令 版本号表示命令的时间（新旧）
 */
public final class CommandInfo {
    private final int cmd;
    private final long version;
    /**
     * Fields after the code and version; may be null, which equals and hashCode both accept (a
     * null list hashes as 0).
     */
    private final List<String> args;

    public CommandInfo(int cmd, long version, List<String> args) {
        this.cmd = cmd;
        this.version = version;
        this.args = args;
    }

    public final int getCmd() {
        return this.cmd;
    }

    public final long getVersion() {
        return this.version;
    }

    public final List<String> getArgs() {
        return this.args;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof CommandInfo) {
                CommandInfo that = (CommandInfo) other;
                if (this.cmd == that.cmd && this.version == that.version && Intrinsics.areEqual(this.args, that.args)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        int result = this.cmd * 31;
        long version = this.version;
        List<String> args = this.args;
        return (result + (int) (version ^ version >>> 32)) * 31 + (args != null ? args.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CommandInfo(cmd=" + this.cmd + ", version=" + this.version + ", args=" + this.args + ")";
    }
}
