/*
 * Measures wall-clock time in milliseconds: start() records the start, stop() records the end, and
 * mark() stores named instants to compare later.
 */
package com.lenovo.leos.cloud.lcp.util;

import java.util.HashMap;
import java.util.Map;

public class TimeSpan {
  long startTime = 0;
  Map<String, Long> tagTimes = new HashMap<String, Long>();
  long endTime = 0;
  TimeSpan() {
    startTime = System.currentTimeMillis();
  }
  
  public static TimeSpan start() {
    TimeSpan span = new TimeSpan();
    return span;
  }
  
  public TimeSpan stop() {
    endTime = System.currentTimeMillis();
    return this;
  }
  
  /**
   * Meaningful only after stop(); before that, endTime is 0 and the result is negative.
   */
  public long getElapsed() {
    return endTime-startTime;
  }
  
  /**
   * Returns -1 if either tag was never marked. Re-marking a tag overwrites its time, and reversing
   * the tags gives a negative interval.
   */
  public long getIntervalBetween(String fromTag, String toTag) {
    Long result1 = tagTimes.get(fromTag);
    Long result2 = tagTimes.get(toTag);
    if(result1 == null || result2 == null) {
      return -1;
    } else {
      return result2.longValue()-result1.longValue();
    }
  }
  
  public TimeSpan mark(String tag) {
    tagTimes.put(tag, System.currentTimeMillis());
    return this;
  }
}
