/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.clifj;

/** An option whose values are whole numbers from min to max, handed out as Long. */
public class LongOption extends Option {
  private long min, max;

  public LongOption(String name, String usageName, String usage,
                    int cmin, int cmax, long min, long max, long[] defaults) {
    super(name, usageName, usage, cmin, cmax, null);
    this.min = min;
    this.max = max;
    if (defaults != null) {
      this.defaults = new Long[defaults.length];
      for (int i = 0; i < defaults.length; i++) this.defaults[i] = Long.valueOf(defaults[i]);
    }
  }

  Object convert(String value) throws CommandlineException {
    long v;
    try {
      v = Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new CommandlineException("option `" + name + "' needs a number, not `" + value + "'");
    }
    if (v < min || v > max)
      throw new CommandlineException("option `" + name + "' must be in [" + min + ", " + max
                                     + "], not " + v);
    return Long.valueOf(v);
  }
}
