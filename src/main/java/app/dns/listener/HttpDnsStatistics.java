/*
 * Reports HTTP DNS strategy events: reportEvent turns its key-value pairs into a map and writes
 * it, with the event name, to the logger when one was given. The app's package name and version
 * code are read lazily from the Context on first use, and the version code falls back to 0 when
 * the package lookup throws.
 */
package app.dns.listener;

import android.content.Context;

import com.heytap.common.Logger;

import kotlin.collections.MapsKt;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import com.heytap.nearx.taphttp.statitics.StatisticCallback;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class HttpDnsStatistics {

  private final Context context;
  private final StatisticCallback statisticCallback;
  private final Logger logger;
  /**
   * Each lazy computes once on first access and then caches; Kotlin's default lazy is
   * synchronized, so concurrent first reads get one result.
   */
  private final kotlin.Lazy packageNameLazy;
  private final kotlin.Lazy versionCodeLazy;

  /**
   * Constructor
   * @param context 主要用来读取App信息
   * @param appId appId
   * @param statisticCallback 统计callback
   * @param logger 日志Object
   */
  public HttpDnsStatistics(Context context, int appId, StatisticCallback statisticCallback, Logger logger) {
    // Each instance built through this constructor gets its own new single-thread executor.
    this(context, appId, statisticCallback, logger, Executors.newSingleThreadExecutor());
  }

  private HttpDnsStatistics(Context context, int appId, StatisticCallback statisticCallback, Logger logger,
      Executor executor) {
    // Only context and executor are required; statisticCallback and logger may be null.
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(executor, "executor");

    this.context = context;
    this.statisticCallback = statisticCallback;
    this.logger = logger;
    // 延迟读取包名
    packageNameLazy = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
        @Override
        public final Object invoke() {
            return HttpDnsStatistics.this.getContext().getPackageName();
        }
    });

    // 延迟读取版本号，读取失败时为0
    versionCodeLazy = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
        @Override
        public final Object invoke() {
            int appVersionCode;
            try {
                appVersionCode = HttpDnsStatistics.this.getContext().getPackageManager().getPackageInfo(HttpDnsStatistics.this.getContext().getPackageName(), 0).versionCode;
            }
            catch (Throwable unused) {
                // Any failure, such as NameNotFoundException for the package, becomes 0 instead of
                // reaching the caller.
                appVersionCode = 0;
            }
            return Integer.valueOf(appVersionCode);
        }
    });
  }

  /**
   * 记录统计事件。
   * @param event 事件名
   * @param keyValue 事件参数
   */
  public final void reportEvent(String event, Pair<String, String>... keyValue) {
    Intrinsics.checkNotNullParameter(event, "event");
    Intrinsics.checkNotNullParameter(keyValue, "keyValue");
    if (logger != null) {
      // mapOf keeps the last value of a repeated key, so ("host","a") then ("host","b") logs
      // {host=b}; with no logger nothing is written.
      Logger.e(logger, "IPv6 StatHandler", "event " + event + ",value " + String.valueOf(MapsKt.mapOf(keyValue)));
    }
  }

  public final Context getContext() {
      return this.context;
  }
}
