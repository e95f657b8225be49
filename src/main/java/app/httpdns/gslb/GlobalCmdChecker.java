/*
 * Decides whether a command code uses the global version and list; only code 5 does.
 */
package app.httpdns.gslb;

public final class GlobalCmdChecker {
    public static final GlobalCmdChecker INSTANCE = new GlobalCmdChecker();

    private GlobalCmdChecker() {

    }

    // 只有 CMD_RESET_DN_LIST_5 是全局命令
    public static final boolean isGlobalCommand(int cmd) {
        return cmd == 5;
    }
}
