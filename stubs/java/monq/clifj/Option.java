/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.clifj;

import java.util.Vector;

/** An option that takes from cmin to cmax values. */
public class Option {
  String name, usageName, usage;
  int cmin, cmax;
  Object[] defaults;
  boolean required = false;
  /** The values given on the command line, null when the option was not given. */
  Vector values;

  public Option(String name, String usageName, String usage,
                int cmin, int cmax, String[] defaults) {
    this.name = name;
    this.usageName = usageName;
    this.usage = usage;
    this.cmin = cmin;
    this.cmax = cmax;
    this.defaults = defaults;
  }

  public Option required() {
    required = true;
    return this;
  }

  /** The value as the option hands it out. */
  Object convert(String value) throws CommandlineException {
    return value;
  }
}
