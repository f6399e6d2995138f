/* Stand-in for the host platform: a typed value of a business-object attribute. */
package psdi.util;

public class MaxType
{
  private final Object value;

  public MaxType(Object value)
  {
    this.value = value;
  }

  public boolean isNull()
  {
    return value == null || (value instanceof String && ((String) value).isEmpty());
  }

  public String asString()
  {
    return value == null ? "" : value.toString();
  }

  /**
   * In this stub the locale string is the plain string, unlike the platform, which formats the
   * value for the user's locale.
   */
  public String asLocaleString()
  {
    return asString();
  }

  public boolean asBoolean()
  {
    if (value instanceof Boolean)
      return (Boolean) value;
    if (value instanceof Number)
      return ((Number) value).doubleValue() != 0;
    String s = asString().trim();
    return s.equals("1") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("true");
  }

  public double asDouble()
  {
    if (value instanceof Number)
      return ((Number) value).doubleValue();
    return isNull() ? 0 : Double.parseDouble(asString().trim());
  }

  public int asInt()
  {
    return (int) asDouble();
  }

  public long asLong()
  {
    return value instanceof Number ? ((Number) value).longValue() : (long) asDouble();
  }

  public String toString()
  {
    return asString();
  }
}
