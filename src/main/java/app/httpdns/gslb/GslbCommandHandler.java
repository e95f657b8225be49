/*
 * Reads the GSLB response header, turns its semicolon-separated commands into versioned
 * CommandInfo items and applies them to the DNS core, while buildHeaders reports the stored
 * versions back on requests. handleGslbHeader splits the header and hands the work to the shared
 * executor, guarded per host by runningHosts so that one task at a time processes a host.
 * handleCommands parses and sorts the commands, lets CommandSet reduce them, runs the global ones
 * under lock and then the host ones, and stores each applied version in SharedPreferences. Those
 * stored versions seed the next CommandSet, so a command at or below a saved version is dropped
 * next time.
 */
package app.httpdns.gslb;

import android.content.SharedPreferences;
import android.net.Uri;

import com.heytap.common.ResolveType;
import com.heytap.common.Logger;
import com.heytap.common.util.Clock;
import com.heytap.common.util.HostUtils;
import httpdns.core.HttpDnsContext;
import httpdns.core.HttpDnsCore;

import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * gslb 命令处理
 */
public final class GslbCommandHandler {
    /**
     * Preference keys: one global version, and one host version per host (prefix plus host name);
     * both read as 0 when absent.
     */
    private static final String GLOBAL_VERSION_KEY = "gslb_cmd_ver_global";
    private static final String HOST_VERSION_KEY_PREFIX = "gslb_cmd_ver_host_";

    private static void saveHostVersion(SharedPreferences preferences, String host, long version) {
        preferences.edit().putLong(HOST_VERSION_KEY_PREFIX + host, version).apply();
    }
    private long getHostVersion(String host) {
        return this.prefs.getLong(HOST_VERSION_KEY_PREFIX + host, 0L);
    }
    private long getGlobalVersion() {
        return this.prefs.getLong(GLOBAL_VERSION_KEY, 0L);
    }

    private final HttpDnsCore dnsCore;
    private final HttpDnsContext config;
    private final Logger logger;
    private final ExecutorService executor;
    /**
     * Maps a host to the header value its task is processing; while a host is present, new headers
     * for it are skipped.
     */
    private final ConcurrentHashMap<String, String> runningHosts;
    private final SharedPreferences prefs;
    /**
     * Serialises the global reset and its version write across executor tasks.
     */
    private final Object lock;

    private void handleCommands(Uri url, List<String> originCommands) {
        String host = url.getHost();
        if (host == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        boolean forceLocalDns = this.prefs.getBoolean("gslb_force_local_dns_" + host, false);
        Logger.log(this.logger, "Glsb Command Handler", "origin commands is " + originCommands);
        Logger.log(
                this.logger,
                "Glsb Command Handler",
                "forceLocalDns status: " + forceLocalDns + ", hostVersion:" + this.getHostVersion(host) + ", global version:" + this.getGlobalVersion()
        );
        // Host commands start disallowed when force-local-DNS is stored as on for this host, so
        // only a code 6 can lift it.
        CommandSet commandSet = new CommandSet(this.getHostVersion(host), this.getGlobalVersion(), host, !forceLocalDns);
        Collection<CommandInfo> parsedCommands = new ArrayList<>();

        for (String it : originCommands) {
            // Kotlin's Regex.split keeps trailing empty strings, so the loop below walks back to
            // the last non-empty field and keeps everything up to it. Example: 1,100,a,,, gives
            // [1, 100, a, , , ], which is trimmed to [1, 100, a] and becomes code 1, version 100,
            // args [a].
            List<String> parts = new Regex(",").split(it, 0);
            // 去掉末尾的空字段
            List split;
            if (!parts.isEmpty()) {
                ListIterator<String> partIterator = parts.listIterator(parts.size());

                do {
                    if (!partIterator.hasPrevious()) {
                        split = EmptyList.INSTANCE;
                        break;
                    }

                    String part = partIterator.previous();
                    if (!(part.length() == 0)) {
                        split = CollectionsKt.take(parts, partIterator.nextIndex() + 1);
                        break;
                    }
                } while (true);
            } else {
                split = EmptyList.INSTANCE;
            }

            CommandInfo item;
            // A field with fewer than two parts, or a non-numeric cmd or version, is malformed and
            // skipped.
            if (split.size() >= 2) {
                try {
                    int cmd = Integer.parseInt((String) split.get(0));
                    long version = Long.parseLong((String) split.get(1));
                    // Arguments are the fields after the first two; removing index 0 twice drops
                    // the code and the version.
                    List args = CollectionsKt.toMutableList(split);
                    args.remove(0);
                    args.remove(0);
                    item = new CommandInfo(cmd, version, args);
                } catch (NumberFormatException malformed) {
                    item = null;
                }
            } else {
                item = null;
            }

            if (item != null) {
                parsedCommands.add(item);
            }
        }

        // Sorting oldest first is required because CommandSet drops anything at or below the
        // version it last accepted.
        Iterator sortedIterator = CollectionsKt.sortedWith(parsedCommands, new CommandInfoComparator<>()).iterator();

        while (sortedIterator.hasNext()) {
            commandSet.addCommand((CommandInfo) sortedIterator.next());
        }

        List<CommandInfo> globalCommands = commandSet.getGlobalCommands();
        Logger.log(this.logger, "Glsb Command Handler", "available global commands is " + globalCommands);
        for (CommandInfo item : globalCommands) {
            Logger.log(this.logger, "Glsb Command Handler", "execute Global Command:" + CommandNames.commandName(item.getCmd()) + " info:" + item);
            synchronized (this.lock) {
                // The domain list is reset (the white list read again) and the global version
                // recorded only while the cache is enabled; otherwise the same global command is
                // offered again next time.
                if (item.getCmd() == 5 && this.dnsCore.isCacheEnabled()) {
                    this.dnsCore.reloadWhiteList();
                    this.prefs.edit().putLong(GLOBAL_VERSION_KEY, item.getVersion()).apply();
                }
            }
        }

        List<CommandInfo> hostCommands = commandSet.getHostCommands();
        Logger.log(this.logger, "Glsb Command Handler", "available host commands is " + hostCommands);

        // A host version is saved only after its command succeeds; each continue skips the save,
        // so a failed or ignored command can be offered again by a later header.
        for (CommandInfo it : hostCommands) {
            // Hosts outside the core's whitelist get no host command applied and no version saved.
            if (!this.dnsCore.isInWhiteList(host)) {
                Logger.log(this.logger, "Glsb Command Handler", "ignore host cmd by not in the white list");
                continue;
            }
            Logger.log(this.logger, "Glsb Command Handler", "will execute host cmd:" + CommandNames.commandName(it.getCmd()) + " info:" + it);
            switch (it.getCmd()) {
                case 1:
                    if (!this.dnsCore.refreshDomainUnit(host)) {
                        continue;
                    }
                    break;
                case 2:
                    // Persisting the flag makes buildHeaders send LOCAL-DNS and seeds later
                    // CommandSets with host commands disallowed.
                    this.prefs.edit().putBoolean("gslb_force_local_dns_" + host, true).apply();
                    break;
                case 3:
                    if (!this.dnsCore.refreshHostSync(host)) {
                        continue;
                    }
                    break;
                case 4: {
                    List<String> args = it.getArgs();
                    // A direct unit needs at least three arguments, yet only the first is passed
                    // on; null args count as zero.
                    if (HostUtils.orZero(args != null ? Integer.valueOf(args.size()) : null) < 3) {
                        continue;
                    }
                    List<String> unitArgs = it.getArgs();
                    if (unitArgs == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    // 有效期一小时
                    if (!this.dnsCore.setDirectDomainUnit(host, HostUtils.orEmpty(unitArgs.get(0)), Clock.now() + 3600000L, String.valueOf(ResolveType.TYPE_HTTP.getValue()))) {
                        continue;
                    }
                    break;
                }
                case 6:
                    // Clearing the flag stops the LOCAL-DNS header and allows host commands in the
                    // next CommandSet.
                    this.prefs.edit().putBoolean("gslb_force_local_dns_" + host, false).apply();
                    break;
                // Unknown codes are not executed and their version is not saved.
                default:
                    continue;
            }

            saveHostVersion(this.prefs, host, it.getVersion());
        }
    }

    /**
     * TAP-GSLB carries the stored host and global versions as hostVersion,globalVersion, e.g.
     * 100,7, or 0 where none is stored; LOCAL-DNS is 1 while force-local-DNS is stored for the
     * host.
     */
    public final Map<String, String> buildHeaders(String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("TAP-GSLB", "");
        headers.put("TAP-GSLB", new StringBuilder().append(this.getHostVersion(host)).append(',').append(this.getGlobalVersion()).toString());
        if (this.prefs.getBoolean("gslb_force_local_dns_" + host, false)) {
            headers.put("LOCAL-DNS", "1");
        }
        return headers;
    }

    public final void handleGslbHeader(final Uri url, final String headerValue) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(headerValue, "headerValue");
        String urlHost = url.getHost();
        final String host = urlHost == null ? "" : urlHost;
        Intrinsics.checkExpressionValueIsNotNull(host, "url.host ?: \"\"");
        // Commands are separated by semicolons here and each command's fields by commas, which
        // handleCommands parses.
        final List commandList = StringsKt.split(headerValue, new String[]{";"}, false, 0);
        if (commandList != null && !commandList.isEmpty() && host.length() != 0) {
            // Quick reject while a task for this host is running; the check is repeated atomically
            // inside the task.
            if (this.runningHosts.containsKey(host)) {
                String runningValue = this.runningHosts.get(host);
                Logger.log(this.logger, "Glsb Command Handler", host + " gslb cmd:" + runningValue + " is running");
                return;
            }

            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // putIfAbsent claims the host; if another task already holds a non-empty
                    // value, this task does nothing. The finally releases the claim even when
                    // handling throws, so later headers for the host are not blocked.
                    CharSequence previous = runningHosts.putIfAbsent(host, headerValue);
                    if (previous == null || previous.length() == 0) {
                        try {
                            handleCommands(url, commandList);
                        } finally {
                            runningHosts.remove(host);
                        }
                    }
                }
            });
            return;
        }

        Logger.log(this.logger, "Glsb Command Handler", "gslb headerValue or host is null or empty ");
    }

    /**
     * All collaborators come from the core's device resource; runningHosts and lock start empty
     * for each handler instance.
     */
    public GslbCommandHandler(HttpDnsCore httpDnsCore) {
        Intrinsics.checkNotNullParameter(httpDnsCore, "httpDnsCore");

        this.dnsCore = httpDnsCore;
        this.config = this.dnsCore.getDeviceResource();
        this.logger = this.config.getLogger();
        this.executor = this.config.getExecutor();
        this.runningHosts = new ConcurrentHashMap<>();
        this.prefs = this.config.getSharedPreferences();
        this.lock = new Object();
    }


    public static final class CommandNames {

        /**
         * Maps command codes to names for log lines only; unknown codes print as the bare number.
         */
        public static final String commandName(int cmd) {
            switch (cmd) {
                case 1:
                    return "CMD_RESET_DN_UNIT_SET_" + 1;
                case 2:
                    return "CMD_FORCE_LOCAL_DNS_" + 2;
                case 3:
                    return "CMD_RESET_IP_LIST_" + 3;
                case 4:
                    return "CMD_DIRECT_DN_UNIT_SET_" + 4;
                case 5:
                    return "CMD_RESET_DN_LIST_" + 5;
                case 6:
                    return "CMD_RESUME_HTTP_DNS_" + 6;
                default:
                    return String.valueOf(cmd);
            }
        }
    }
}
