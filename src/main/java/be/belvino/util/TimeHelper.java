/*
 * Supplies a nanosecond counter through one Clock chosen at class load. System.nanoTime is looked
 * up reflectively. If the lookup throws, the fallback multiplies the milliseconds since class load
 * by one million, so readings have only millisecond resolution. Either way, only differences
 * between readings are meaningful.
 */
package be.belvino.util;

import java.lang.reflect.Method;

public class TimeHelper {

  private static final Clock clock;

  static {
    Clock c;
    try {
      c = new NanoClock();
    } catch (Exception x) {
      c = new MilliClock();
    }
    clock = c;
  }

  public static long nanoTime() {
    return clock.nanoTime();
  }

  private static abstract class Clock {
    protected abstract long nanoTime();
  }

  private static final class NanoClock extends Clock {
    final Method method;

    NanoClock() throws SecurityException, NoSuchMethodException {
      method = System.class.getMethod("nanoTime", (Class[]) null);
    }

    @Override
    protected long nanoTime() {
      try {
        return ((Long) method.invoke(null, (Object[]) null)).longValue();
      } catch (Exception x) {
        throw new RuntimeException(x);
      }
    }
  }

  private static final class MilliClock extends Clock {
    private final long start;

    MilliClock() {
      start = System.currentTimeMillis();
    }

    @Override
    protected long nanoTime() {
      return 1000000 * (System.currentTimeMillis() - start);
    }
  }

}
