package app.httpdns.gslb;

import c.s.c.f;
import c.s.d.t;
import c.s.d.u;

final class DnListCommandFilter extends u implements f {
    DnListCommandFilter(int cmd, long version) {
        super(1);
        this.cmd = cmd;
        this.version = version;
    }

    @Override
    public final Object invoke(Object o) {
        CommandInfo it = (CommandInfo) o;
        t.f(it, "it");
        // Matches earlier command 5 entries so that only the newest global reset is kept.
        return it.getCmd() == this.cmd && it.getVersion() <= this.version;
    }
    final int cmd;

    final long version;
}
