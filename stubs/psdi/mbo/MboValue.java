/* Stand-in for the host platform: one attribute of a business object, with its values and field flags. */
package psdi.mbo;

import psdi.util.BitFlag;
import psdi.util.MaxType;

public class MboValue
{
  private final Mbo mbo;
  private final String name;
  private final BitFlag flags = new BitFlag(0L);

  MboValue(Mbo mbo, String name)
  {
    this.mbo = mbo;
    this.name = name;
  }

  public Mbo getMbo()
  {
    return mbo;
  }

  public MaxType getCurrentValue()
  {
    return new MaxType(mbo.current.get(name));
  }

  /**
   * The value before the last change, null when it was not changed.
   */
  public MaxType getPreviousValue()
  {
    return new MaxType(mbo.previous.get(name));
  }

  public MaxType getInitialValue()
  {
    return new MaxType(mbo.initial.get(name));
  }

  public boolean isModified()
  {
    return mbo.modified.contains(name);
  }

  public String getColumnTitle()
  {
    return name;
  }

  public boolean isFlagSet(long flag)
  {
    return flags.isFlagSet(flag);
  }

  void setFlag(long flag, boolean state)
  {
    flags.setFlag(flag, state);
  }
}
