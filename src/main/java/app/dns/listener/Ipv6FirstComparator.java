package app.dns.listener;

import java.net.Inet6Address;
import java.util.Comparator;

import okhttp3.httpdns.IpInfo;

final class Ipv6FirstComparator<T> implements Comparator {
  public static final Ipv6FirstComparator INSTANCE = new Ipv6FirstComparator();

  /**
   * Ranks a non-loopback IPv6 address as 1 and anything else, including loopback IPv6, as 0.
   */
  @Override public final int compare(Object o1, Object o2) {
    IpInfo info1 = (IpInfo) o1;
    IpInfo info2 = (IpInfo) o2;
    int rank1 = info1.getInetAddress() instanceof Inet6Address
        ? info1.getInetAddress().isLoopbackAddress() ? 0 : 1 : 0;
    int rank2 = info2.getInetAddress() instanceof Inet6Address
        ? info2.getInetAddress().isLoopbackAddress() ? 0 : 1 : 0;
    // Rank 1 comes first, which moves IPv6 entries forward; equal ranks compare as 0, so the
    // stable sort keeps their weighted order.
    return Integer.compare(rank2, rank1);
  }
}
