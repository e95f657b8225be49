/*
 * Builds a fresh list holding only non-loopback IPv4 entries in incoming order, so input with only
 * IPv6 or loopback addresses comes back empty.
 */
package app.dns.listener;

import kotlin.jvm.internal.Intrinsics;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

import okhttp3.httpdns.IpInfo;

public final class Ipv4OnlyFilter implements IpSortStrategy {
  @Override public final List<IpInfo> sort(List<IpInfo> inetAddresses) {
    Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
    List<IpInfo> result = new ArrayList<>();
    // 过滤IP，只保留非回环的IPv4
    for (IpInfo it : inetAddresses) {
      if (it.getInetAddress() instanceof Inet4Address && !it.getInetAddress().isLoopbackAddress()) {
        result.add(it);
      }
    }

    return result;
  }
}
