package app.dns.listener;

import com.heytap.nearx.taphttp.core.HeyCenter;

public interface HttpDnsDispatcher {
  /**
   * 将请求转给合适的域名去发起请求
   *
   * @param cloudClient 云控客户端，用以获取 IP 策略配置
   * @param heyCenter 网络库中心
   * @param productId 云控产品 id
   */
  void dispatch(app.cloud.CloudClient cloudClient, HeyCenter heyCenter, String productId);

  /**
   * 策略存储接口
   */
  interface HostCache {
    /**
     * 查询host的解析策略
     * @param host 目标主机
     * @return 解析策略
     */
    String getStrategy(String host);

    /**
     * 查询ip对应的权重
     * @param ip 目标IP
     * @return 权重
     */
    int getIpWeight(String ip);

    /**
     * 对某ip的请求失败了
     * @param ip IP
     */
    void markFailed(String ip);
  }

  /**
   * 获取实现类
   */
  final class DispatcherFactory {
    public HttpDnsDispatcher create() {
      // Always returns a new NetEventListener, so each call gives a separate dispatcher that must
      // be set up through init.
      return new NetEventListener();
    }

    /**
     * Only instance; the private constructor keeps other code from creating more.
     */
    static final DispatcherFactory instance = new DispatcherFactory();
    private DispatcherFactory() {}
  }

  /**
   * 实现类工厂
   */
  DispatcherFactory factory = DispatcherFactory.instance;
  /**
   * 初始化dispatcher
   *
   * @param heyCenter 网络库中心
   */
  void init(HeyCenter heyCenter);
}
