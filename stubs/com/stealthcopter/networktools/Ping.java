// Stand-in for AndroidNetworkTools' Ping (not served here): ICMP echoes to a host through
// InetAddress.isReachable (an ICMP echo request where the process may open a raw socket), timed.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Ping {
  public interface PingListener {
    void onResult(PingResult pingResult);

    void onFinished(PingStats pingStats);

    void onError(Exception e);
  }

  private final String address;
  private int timeOutMillis = 1000;
  private int times = 1;

  private Ping(String address) {
    this.address = address;
  }

  public static Ping onAddress(String address) {
    return new Ping(address);
  }

  public Ping setTimeOutMillis(int timeOutMillis) {
    this.timeOutMillis = timeOutMillis;
    return this;
  }

  public Ping setTimes(int times) {
    this.times = times;
    return this;
  }

  /** Pings on a background thread and reports each echo, then the statistics. */
  public Ping doPing(PingListener listener) {
    new Thread(() -> {
      try {
        InetAddress host = InetAddress.getByName(address);
        List<Float> times = new ArrayList<>();
        for (int i = 0; i < this.times; i++) {
          long start = System.nanoTime();
          boolean reachable = host.isReachable(timeOutMillis);
          float ms = (System.nanoTime() - start) / 1e6f;
          if (reachable) times.add(ms);
          listener.onResult(new PingResult(host, reachable, ms));
        }
        listener.onFinished(new PingStats(this.times, times));
      } catch (Exception e) {
        listener.onError(e);
      }
    }).start();
    return this;
  }
}
