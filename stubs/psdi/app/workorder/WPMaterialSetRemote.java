/* Stand-in for the host platform: the remote face of the work-plan material set. */
package psdi.app.workorder;

import psdi.mbo.MboSetRemote;

public interface WPMaterialSetRemote extends MboSetRemote
{
}
