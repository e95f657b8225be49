/*
 * Folds a version-sorted stream of commands for one host into the smallest list still worth
 * executing. Each addCommand call first checks the version against a high-water mark: the global
 * mark for code 5 and the host mark for every other code. It then updates the host or global list.
 * Callers must feed commands oldest first, because any command at or below the mark is dropped.
 * The handler reads both lists afterwards.
 */
package app.httpdns.gslb;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * 将Command集合按照先后顺序合并成最简的Command集合
 * 原则： 1.按时间版本新覆盖旧的
 *       2.进入force local DNS模式后，旧的host命令全部丢弃
 */
public final class CommandSet {
    private long hostVersion;
    private long globalVersion;
    /**
     * False while force-local-DNS mode is on; codes 1, 3 and 4 are then dropped until a code 6
     * arrives.
     */
    private boolean hostCommandsAllowed;
    private final List<CommandInfo> hostCommands;
    private final List<CommandInfo> globalCommands;

    public final List<CommandInfo> getHostCommands() {
        return CollectionsKt.toList(this.hostCommands);
    }

    public final void addCommand(CommandInfo commandInfo) {
        Intrinsics.checkNotNullParameter(commandInfo, "commandInfo");
        int cmd = commandInfo.getCmd();
        long version = commandInfo.getVersion();
        List<String> args = commandInfo.getArgs();

        // The mark moves even when the switch below ignores the command, e.g. code 1 while host
        // commands are disallowed, or an unknown code.
        if (GlobalCmdChecker.isGlobalCommand(cmd)) {
            if (version <= this.globalVersion) {
                return;
            }
            this.globalVersion = version;
        } else {
            if (version <= this.hostVersion) {
                return;
            }
            this.hostVersion = version;
        }
        switch (cmd) {
            case 1:
                if (this.hostCommandsAllowed) {
                    this.hostCommands.add(new CommandInfo(cmd, version, args));
                }
                break;
            case 2:
                // Entering force-local-DNS discards all pending host commands. Example, starting
                // allowed: versions 1 (code 3), 2 (code 2), 3 (code 1) and 4 (code 6) leave [code
                // 2, code 6].
                this.hostCommandsAllowed = false;
                this.hostCommands.clear();
                this.hostCommands.add(new CommandInfo(cmd, version, args));
                break;
            case 3:
                if (this.hostCommandsAllowed) {
                    CollectionsKt.removeAll(this.hostCommands, new IpListCommandFilter(cmd, version));
                    this.hostCommands.add(new CommandInfo(cmd, version, args));
                }
                break;
            case 4:
                if (this.hostCommandsAllowed) {
                    CollectionsKt.removeAll(this.hostCommands, new DirectDnCommandFilter(cmd, version));
                    this.hostCommands.add(new CommandInfo(cmd, version, args));
                }
                break;
            case 5:
                CollectionsKt.removeAll(this.globalCommands, new DnListCommandFilter(cmd, version));
                this.globalCommands.add(new CommandInfo(cmd, version, args));
                break;
            case 6:
                this.hostCommandsAllowed = true;
                this.hostCommands.add(new CommandInfo(cmd, version, args));
        }
    }

    public final List<CommandInfo> getGlobalCommands() {
        return CollectionsKt.toList(this.globalCommands);
    }

    public CommandSet(long hostVersion, long globalVersion, String host, boolean hostCommandsAllowed) {
        Intrinsics.checkNotNullParameter(host, "host");

        this.hostVersion = hostVersion;
        this.globalVersion = globalVersion;
        this.hostCommandsAllowed = hostCommandsAllowed;
        this.hostCommands = new ArrayList<>();
        this.globalCommands = new ArrayList<>();
    }
}
