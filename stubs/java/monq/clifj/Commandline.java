/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.clifj;

import java.util.Arrays;
import java.util.Vector;

/**
 * Parses a command line: an option takes the values that follow it, up to its cmax or the next
 * argument that starts with '-'; "--" ends the options, and what follows it, or what no option
 * takes, are the rest arguments, available as getValues("--").
 */
public class Commandline {
  private String prog, usage, restName, restUsage;
  private int restMin, restMax;
  private Vector options = new Vector();
  private Vector rest = new Vector();

  public Commandline(String prog, String usage) {
    this(prog, usage, null, null, 0, 0);
  }

  public Commandline(String prog, String usage, String restName, String restUsage,
                     int restMin, int restMax) {
    this.prog = prog;
    this.usage = usage;
    this.restName = restName;
    this.restUsage = restUsage;
    this.restMin = restMin;
    this.restMax = restMax;
  }

  public void addOption(Option o) {
    options.add(o);
  }

  private Option option(String name) {
    for (int i = 0; i < options.size(); i++) {
      Option o = (Option) options.get(i);
      if (o.name.equals(name)) return o;
    }
    return null;
  }

  private static boolean isOption(String arg) {
    return arg.length() > 1 && arg.charAt(0) == '-';
  }

  private CommandlineException error(String problem) {
    StringBuffer sb = new StringBuffer(prog).append(": ").append(problem).append("\nusage: ")
      .append(prog);
    for (int i = 0; i < options.size(); i++) {
      Option o = (Option) options.get(i);
      sb.append(o.required ? " " : " [").append(o.name);
      if (o.cmax > 0) sb.append(' ').append(o.usageName).append(o.cmax > 1 ? " ..." : "");
      if (!o.required) sb.append(']');
    }
    if (restName != null) sb.append(" ").append(restName).append(restMax > 1 ? " ..." : "");
    sb.append("\n  ").append(usage);
    for (int i = 0; i < options.size(); i++) {
      Option o = (Option) options.get(i);
      sb.append("\n  ").append(o.name).append(": ").append(o.usage);
      if (o.defaults != null) sb.append(" (default ").append(Arrays.asList(o.defaults)).append(')');
    }
    if (restName != null) sb.append("\n  ").append(restName).append(": ").append(restUsage);
    return new CommandlineException(sb.toString());
  }

  public void parse(String[] argv) throws CommandlineException {
    rest = new Vector();
    for (int i = 0; i < options.size(); i++) ((Option) options.get(i)).values = null;
    int i = 0;
    while (i < argv.length) {
      String arg = argv[i++];
      if (arg.equals("--")) {
        while (i < argv.length) rest.add(argv[i++]);
      } else if (!isOption(arg)) {
        rest.add(arg);
      } else {
        Option o = option(arg);
        if (o == null) throw error("unknown option `" + arg + "'");
        o.values = new Vector();
        try {
          while (o.values.size() < o.cmax && i < argv.length && !isOption(argv[i]))
            o.values.add(o.convert(argv[i++]));
        } catch (CommandlineException e) {
          throw error(e.getMessage());
        }
        if (o.values.size() < o.cmin)
          throw error("option `" + arg + "' needs at least " + o.cmin + " value(s)");
      }
    }
    for (i = 0; i < options.size(); i++) {
      Option o = (Option) options.get(i);
      if (o.required && o.values == null) throw error("option `" + o.name + "' is required");
    }
    if (rest.size() < restMin) throw error("too few arguments");
    if (rest.size() > restMax) throw error("too many arguments");
  }

  /** Tells whether the option was given on the command line. */
  public boolean available(String name) {
    Option o = option(name);
    return o != null && o.values != null;
  }

  /** The values given, else the defaults; "--" gives the rest arguments. */
  public Vector getValues(String name) {
    if (name.equals("--")) return rest;
    Option o = option(name);
    if (o == null) return null;
    if (o.values != null) return o.values;
    if (o.defaults != null) return new Vector(Arrays.asList(o.defaults));
    return null;
  }

  /** The first value, or the default: a String, or a Long for a LongOption. */
  public Object getValue(String name) {
    Vector v = getValues(name);
    if (v == null || v.isEmpty()) return null;
    return v.get(0);
  }

  public long getLongValue(String name, long dflt) {
    Object v = getValue(name);
    return v == null ? dflt : ((Long) v).longValue();
  }

  public String getStringValue(String name, String dflt) {
    Object v = getValue(name);
    return v == null ? dflt : (String) v;
  }
}
