/*
 * Returns a new stably sorted list with non-loopback IPv4 entries ahead of IPv6 and loopback ones,
 * keeping their incoming order within each group.
 */
package app.dns.listener;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import okhttp3.httpdns.IpInfo;

public final class Ipv4FirstSorter implements IpSortStrategy {
  @Override public final List<IpInfo> sort(List<IpInfo> inetAddresses) {
    Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
    return CollectionsKt.sortedWith(inetAddresses, Ipv4FirstComparator.INSTANCE);
  }
}
