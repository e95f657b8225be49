package app.dns.listener;

import c.h.e0;
import c.s.d.t;

import java.util.List;

import okhttp3.httpdns.IpInfo;

/**
 * Reorders so that non-loopback IPv4 addresses come first. No entry is removed, so IPv6 addresses
 * stay usable as a fallback.
 */
public final class Ipv4FirstSorter implements IpSortStrategy {
  @Override public final List<IpInfo> sort(List<IpInfo> inetAddresses) {
    t.f(inetAddresses, "inetAddresses");
    return e0.p(inetAddresses, Ipv4FirstComparator.INSTANCE);
  }
}
