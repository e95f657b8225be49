/*
 * Defines the contract for reordering or filtering a host's resolved IPs and maps strategy name
 * strings to five implementations. StrategyNames holds the accepted names, and
 * SortStrategyFactory.forStrategy compares a name against each with exact, case-sensitive
 * equality, falling back to the pass-through sorter.
 */
package app.dns.listener;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import okhttp3.httpdns.IpInfo;

/**
 * 用于处理域名对应IP地址的策略
 */
public interface IpSortStrategy {
  /**
   * 给需要的IP排序或过滤
   *
   * @param inetAddresses 待处理的IP列表
   * @return 处理过的IP列表
   */
  List<IpInfo> sort(List<IpInfo> inetAddresses);

  /**
   * 查询策略名的工具类
   */
  final class StrategyNames {
    /**
     * The shared instance is reached through the interface field names; the private constructor
     * keeps others from creating more.
     */
    static final StrategyNames INSTANCE = new StrategyNames();
    private StrategyNames() {}

    /**
     * IPv6优先
     */
    public static String getIpv6First() {
      return IPV6_FIRST;
    }

    private static final String IPV6_FIRST = "ipv6_first";

    /**
     * IPv4优先
     */
    public static String getIpv4First() {
      return IPV4_FIRST;
    }

    private static final String IPV4_FIRST = "ipv4_first";

    /**
     * 仅支持IPv6
     */
    public static String getIpv6Only() {
      return IPV6_ONLY;
    }

    private static final String IPV6_ONLY = "ipv6_only";

    /**
     * 仅支持IPv4
     */
    public static String getIpv4Only() {
      return IPV4_ONLY;
    }

    private static final String IPV4_ONLY = "ipv4_only";

    /**
     * 默认策略
     */
    public static String getDefault() {
      return DEFAULT;
    }

    private static final String DEFAULT = "default";
  }

  /**
   * 获取实现类的工厂
   */
  final class SortStrategyFactory {
    /**
     * A name that matches none of the four, for example an empty string or "IPv6_first", gets
     * PassThroughSorter, so the list keeps its shuffled order.
     */
    public static IpSortStrategy forStrategy(String strategy) {// 根据名称创建对应策略
      Intrinsics.checkNotNullParameter(strategy, "strategy");

      if (Intrinsics.areEqual(strategy, names.getIpv6First())) {
        return new Ipv6FirstSorter();
      } else if (Intrinsics.areEqual(strategy, names.getIpv4First())) {
        return new Ipv4FirstSorter();
      } else if (Intrinsics.areEqual(strategy, names.getIpv6Only())) {
        return new Ipv6OnlyFilter();
      } else if (Intrinsics.areEqual(strategy, names.getIpv4Only())) {
        return new Ipv4OnlyFilter();
      } else {
        return new PassThroughSorter();
      }
    }

    /**
     * Only static methods are used here, so this instance holds no state.
     */
    public static final SortStrategyFactory INSTANCE = new SortStrategyFactory();
    private SortStrategyFactory() {}
  }

  /**
   * strategy names
   */
  IpSortStrategy.StrategyNames names = StrategyNames.INSTANCE;
}
