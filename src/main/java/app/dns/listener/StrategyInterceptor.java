/*
 * Post-processes a DNS response: after the rest of the chain resolves the host, it looks up the
 * host's strategy name through NetEventListener, shuffles the IPs by weight, applies the named
 * sort or filter, and rebuilds the response with the new list, the strategy and a TTL. Missing
 * strategies or IPs are logged, reported through the listener's statistics reporter when set, and
 * fall back to the 120 default TTL.
 */
package app.dns.listener;

import com.heytap.common.Logger;
import app.dns.common.Request;
import app.dns.common.Response;
import app.dns.common.interceptor.Interceptor;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.httpdns.IpInfo;

public final class StrategyInterceptor implements Interceptor {
  public StrategyInterceptor(NetEventListener ipSwitcherCenter, Logger logger) {
    Intrinsics.checkNotNullParameter(ipSwitcherCenter, "ipSwitcherCenter");
    this.ipSwitcherCenter = ipSwitcherCenter;
    this.logger = logger;
    this.tag = "StrategyInterceptor";
    this.defaultTtl = 120;
  }

  /**
   * The per-IP switch value adjusts the base weight and the result is clamped at 0, so weight 5
   * with adjustment -8 gives 0.
   */
  private final int calculateWeight(IpInfo ipInfo) {
    return Math.max(0, ipInfo.getWeight() + this.ipSwitcherCenter.queryIpSwitch(ipInfo.getIp()));
  }

  /**
   * Reorders in place through remove and add, so the list must be mutable; the caller relies on
   * that reordering, not on the return value.
   */
  private List<IpInfo> shuffleByWeight(List<IpInfo> list) {
    Intrinsics.checkNotNullParameter(list, "ipList");
    if (list.isEmpty()) {
      return new ArrayList();
    } else if (list.size() == 1) {
      return list;
    } else {
      int totalWeight = 0;
      for (IpInfo it : list) {
        totalWeight += calculateWeight(it);
      }
      return weightedPick(list, 0, totalWeight);
    }
  }

  // 按权重随机选出IP，依次移到列表前部
  private final List<IpInfo> weightedPick(List<IpInfo> list, int i, int remainingWeight) {
    while (i < list.size()) {
      // Draws a threshold in 1..remainingWeight and walks cumulative weights from i; the first
      // entry reaching it moves to position i. With A=1 and B=3, thresholds 2 to 4 pick B, so B
      // leads three times in four.
      int selectThreshold = new Random().nextInt(Math.max(1, remainingWeight)) + 1;
      int currentWeight = 0;
      int candidateIndex = i;
      while (true) {
        // If all remaining weights are 0 the threshold is 1 and never reached, so the rest keep
        // their current order.
        if (candidateIndex >= list.size()) {
          return list;
        }
        IpInfo ipInfo = list.get(candidateIndex);
        currentWeight += calculateWeight(ipInfo);
        if (currentWeight >= selectThreshold) {
          list.remove(candidateIndex);
          list.add(i, ipInfo);
          i++;
          remainingWeight -= calculateWeight(ipInfo);
          break;
        }
        candidateIndex++;
      }
    }
    return list;
  }

  @Override public final Response intercept(Interceptor.Chain chain) throws UnknownHostException {
    Intrinsics.checkNotNullParameter(chain, "chain");
    Request request = chain.request();
    // Resolution happens first; this interceptor only reorders and filters what comes back.
    Response response = chain.proceed(request);
    String strategy = ipSwitcherCenter.getHostStrategy(request.getUrl().getHost());
    // 先获取strategy
    boolean isEmpty = strategy.length() == 0;
    int ttl;
    if (isEmpty) {
      ttl = defaultTtl;
      // 如果streategy为空，使用默认的TTL
      HttpDnsStatistics statisticsHandler = ipSwitcherCenter.getStatsReporter();
      if (statisticsHandler != null) {
        statisticsHandler.reportEvent("strategy_unknown", TuplesKt.to("host", request.getUrl().getHost()),
            TuplesKt.to("strategy", strategy));
      }
    } else {
      // A known strategy gives TTL 100; each failure path below resets it to defaultTtl.
      ttl = 100;
    }

    // 根据strategy获取对应的策略类
    IpSortStrategy ipSortStrategy = IpSortStrategy.SortStrategyFactory.INSTANCE.forStrategy(strategy);
    if (logger != null) {
      // Here ttl equals defaultTtl only when the strategy was empty.
      Logger.e(logger, tag, ("the strategy of host " + request.getUrl().getHost() + " is " + strategy + ' ') + (ttl == defaultTtl ? ",strategy miss match" : " "));
    }

    // 按权重随机打乱IP顺序
    List<IpInfo> ipInfoList = response.getIpList();
    if (ipInfoList == null || ipInfoList.isEmpty()) {
      ttl = defaultTtl;
      if (logger != null) {
        Logger.e(logger, tag, "unavailable host:" + request.getUrl().getHost() + ", cannot get any ip address");
      }
    } else {
      if (this.logger != null) {
        Logger.e(this.logger, this.tag, "before random weight: " + ipInfoList);
      }
      shuffleByWeight(ipInfoList);
      if (this.logger != null) {
        Logger.e(this.logger, this.tag, "after random weight: " + ipInfoList);
      }
    }

    // The strategy runs after the shuffle, so the sort and filter order sits on top of the
    // weighted random order. Filters can empty the list; a missing list sorts as an empty one.
    List<IpInfo> result = CollectionsKt.toMutableList(ipSortStrategy.sort(ipInfoList == null ? new ArrayList<>() : ipInfoList));
    // Empty covers a missing or empty list and a filter that removed everything, such as ipv6_only
    // over IPv4-only results.
    if (result.isEmpty()) {
      ttl = defaultTtl;
      if (this.logger != null) {
        Logger.e(this.logger, this.tag, "unavailable host:" + request.getUrl().getHost() + ", cannot get any ip address");
      }
      HttpDnsStatistics statisticsHandler = ipSwitcherCenter.getStatsReporter();
      if (statisticsHandler != null) {
        statisticsHandler.reportEvent("strategy_missed", TuplesKt.to("host", request.getUrl().getHost()), TuplesKt.to("strategy", strategy));
      }
    }

    Response.Builder builder = response.newBuilder();
    builder.setTtl(ttl);
    builder.setStrategy(ipSortStrategy);
    builder.setIpList(result);

    return builder.build();
  }

  private final NetEventListener ipSwitcherCenter;
  private final Logger logger;
  private final int defaultTtl;
  private final String tag;
}
