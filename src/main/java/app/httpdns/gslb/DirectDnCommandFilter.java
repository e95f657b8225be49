/*
 * Predicate for removeAll that matches entries with the given command code and a version not newer
 * than the given one, so CommandSet keeps only the latest code 4 host entry.
 */
package app.httpdns.gslb;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DirectDnCommandFilter extends Lambda implements Function1 {
    DirectDnCommandFilter(int cmd, long version) {
        super(1);
        this.cmd = cmd;
        this.version = version;
    }

    @Override
    public final Object invoke(Object o) {
        CommandInfo it = (CommandInfo) o;
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getCmd() == this.cmd && it.getVersion() <= this.version;
    }
    final int cmd;

    final long version;
}
