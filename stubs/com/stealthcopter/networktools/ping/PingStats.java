// Stand-in for AndroidNetworkTools' PingStats (not served here): counts and times (ms) of a run.
package com.stealthcopter.networktools.ping;

import java.util.List;

public class PingStats {
  public final long noPings;
  public final long packetsLost;
  public final float averageTimeTaken;
  public final float minTimeTaken;
  public final float maxTimeTaken;
  public final float averageJitter;

  /** Computes the figures from the measured times of the echoes that were answered. */
  public PingStats(long noPings, List<Float> times) {
    this.noPings = noPings;
    this.packetsLost = noPings - times.size();
    float sum = 0, min = 0, max = 0, jitter = 0;
    for (int i = 0; i < times.size(); i++) {
      float t = times.get(i);
      sum += t;
      min = i == 0 ? t : Math.min(min, t);
      max = Math.max(max, t);
      if (i > 0) jitter += Math.abs(t - times.get(i - 1));
    }
    this.averageTimeTaken = times.isEmpty() ? 0 : sum / times.size();
    this.minTimeTaken = min;
    this.maxTimeTaken = max;
    this.averageJitter = times.size() < 2 ? 0 : jitter / (times.size() - 1);
  }
}
