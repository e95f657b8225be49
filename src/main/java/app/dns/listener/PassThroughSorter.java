/*
 * Returns the very same list instance unchanged, so any order already applied to it becomes the
 * final order.
 */
package app.dns.listener;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import okhttp3.httpdns.IpInfo;

public final class PassThroughSorter implements IpSortStrategy {
  @Override public final List<IpInfo> sort(List<IpInfo> inetAddresses) {
    Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
    return inetAddresses;
  }
}
