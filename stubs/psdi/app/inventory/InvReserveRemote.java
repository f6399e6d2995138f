/* Stand-in for the host platform: the remote face of an inventory reservation. */
package psdi.app.inventory;

import psdi.mbo.MboRemote;

public interface InvReserveRemote extends MboRemote
{
}
