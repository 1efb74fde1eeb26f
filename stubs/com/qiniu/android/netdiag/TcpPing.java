// Stand-in for qiniu netdiag's TcpPing (not served here): timed TCP connects to host:port.
// Result codes: 0 done, -2 I/O error, -3 timed out, -4 unknown host.
package com.qiniu.android.netdiag;

import com.stealthcopter.networktools.ping.PingStats;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class TcpPing {
  private static final int TIMEOUT_MILLIS = 2000;

  public interface Output {
    void write(String line);
  }

  public interface Callback {
    void complete(Result result);
  }

  public static final class Result {
    public final int code;
    public final String ip;
    public final int count;
    public final int dropped;
    public final float maxTime;
    public final float minTime;
    public final float avgTime;
    public final float avgJitter;

    Result(int code, String ip, int count, List<Float> times) {
      this.code = code;
      this.ip = ip;
      this.count = count;
      this.dropped = count - times.size();
      // the same figures as the ICMP stand-in's
      PingStats stats = new PingStats(count, times);
      this.avgTime = stats.averageTimeTaken;
      this.minTime = stats.minTimeTaken;
      this.maxTime = stats.maxTimeTaken;
      this.avgJitter = stats.averageJitter;
    }
  }

  private TcpPing() {}

  /** Connects count times on a background thread and hands the result to the callback. */
  public static void start(String host, int port, int count, Output output, Callback complete) {
    new Thread(() -> {
      List<Float> times = new ArrayList<>();
      int code = 0;
      String ip = host;
      for (int i = 0; i < count; i++) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
          InetSocketAddress address = new InetSocketAddress(host, port);
          if (address.isUnresolved()) throw new UnknownHostException(host);
          ip = address.getAddress().getHostAddress();
          socket.connect(address, TIMEOUT_MILLIS);
          float ms = (System.nanoTime() - start) / 1e6f;
          times.add(ms);
          output.write("connected to " + ip + ":" + port + " in " + ms + " ms");
        } catch (UnknownHostException e) {
          code = -4;
          break;
        } catch (SocketTimeoutException e) {
          code = -3;
        } catch (IOException e) {
          code = -2;
        }
      }
      if (!times.isEmpty() && code != -4) code = 0;
      complete.complete(new Result(code, ip, count, times));
    }).start();
  }
}
