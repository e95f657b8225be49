/*
 * Builds a fresh list holding only non-loopback IPv6 entries in incoming order; input with only
 * IPv4 or loopback addresses comes back empty.
 */
package app.dns.listener;

import kotlin.jvm.internal.Intrinsics;

import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

import okhttp3.httpdns.IpInfo;

public final class Ipv6OnlyFilter implements IpSortStrategy {
  @Override public final List<IpInfo> sort(List<IpInfo> inetAddresses) {
    Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");

    List<IpInfo> result = new ArrayList<>();
    for (IpInfo it : inetAddresses) {
      if (it.getInetAddress() instanceof Inet6Address && !it.getInetAddress().isLoopbackAddress()) {
        result.add(it);
      }
    }

    return result;
  }
}
