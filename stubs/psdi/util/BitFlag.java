/* Stand-in for the host platform: a set of bit flags. */
package psdi.util;

public class BitFlag
{
  private long flags;

  public BitFlag(long flags)
  {
    this.flags = flags;
  }

  public boolean isFlagSet(long flag)
  {
    return (flags & flag) == flag;
  }

  public void setFlag(long flag, boolean state)
  {
    flags = state ? flags | flag : flags & ~flag;
  }
}
