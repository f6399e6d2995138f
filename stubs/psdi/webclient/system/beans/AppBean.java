/* Stand-in for the host platform's web client: an application's bean, holding its current row. */
package psdi.webclient.system.beans;

import psdi.mbo.MboRemote;

public class AppBean {
    private final MboRemote mbo;

    public AppBean(MboRemote mbo) {
        this.mbo = mbo;
    }

    public MboRemote getMbo() {
        return mbo;
    }
}
