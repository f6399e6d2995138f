/* Stand-in for the host platform's web client: an open application, with its page attributes, its bean and its own attributes. */
package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.webclient.system.beans.AppBean;

public class AppInstance {
    private final Map<String, Object> applicationPage = new HashMap<>();
    private final Map<String, Object> attributes = new HashMap<>();
    private final AppBean appBean;

    public AppInstance(MboRemote currentRow) {
        appBean = new AppBean(currentRow);
    }

    public Map<String, Object> getApplicationPage() {
        return applicationPage;
    }

    public AppBean getAppBean() {
        return appBean;
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public void put(String name, Object value) {
        attributes.put(name, value);
    }
}
