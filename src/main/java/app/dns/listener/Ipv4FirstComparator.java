package app.dns.listener;

import java.net.Inet4Address;
import java.util.Comparator;

import okhttp3.httpdns.IpInfo;

final class Ipv4FirstComparator<T> implements Comparator {
  public static final Ipv4FirstComparator INSTANCE = new Ipv4FirstComparator();

  /**
   * Ranks a non-loopback IPv4 address as 1 and anything else, including loopback IPv4, as 0.
   */
  @Override public final int compare(Object o1, Object o2) {
    IpInfo info1 = (IpInfo) o1;
    IpInfo info2 = (IpInfo) o2;
    int rank1 = info1.getInetAddress() instanceof Inet4Address
        ? info1.getInetAddress().isLoopbackAddress() ? 0 : 1 : 0;
    int rank2 = info2.getInetAddress() instanceof Inet4Address
        ? info2.getInetAddress().isLoopbackAddress() ? 0 : 1 : 0;
    // Rank 1 comes first, which moves IPv4 entries forward; equal ranks compare as 0, so the
    // stable sort keeps their weighted order.
    return Integer.compare(rank2, rank1);
  }
}
