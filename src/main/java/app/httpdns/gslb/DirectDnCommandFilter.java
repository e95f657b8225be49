package app.httpdns.gslb;

import c.s.c.f;
import c.s.d.t;
import c.s.d.u;

final class DirectDnCommandFilter extends u implements f {
    DirectDnCommandFilter(int cmd, long version) {
        super(1);
        this.cmd = cmd;
        this.version = version;
    }

    @Override
    public final Object invoke(Object o) {
        CommandInfo it = (CommandInfo) o;
        t.f(it, "it");
        // Matches earlier command 4 entries so that the newer one replaces them.
        return it.getCmd() == this.cmd && it.getVersion() <= this.version;
    }
    final int cmd;

    final long version;
}
