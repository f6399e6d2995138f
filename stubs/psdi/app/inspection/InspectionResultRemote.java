/* Stand-in for the host platform: the remote interface of the inspection result business object. */
package psdi.app.inspection;

import psdi.mbo.MboRemote;

public interface InspectionResultRemote extends MboRemote
{
}
