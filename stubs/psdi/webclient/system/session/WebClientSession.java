/* Stand-in for the host platform's web client: a signed-in user's session (no browser; pushed client events are kept here). */
package psdi.webclient.system.session;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import psdi.security.UserInfo;
import psdi.util.MXSession;
import psdi.webclient.system.controller.AppInstance;

public class WebClientSession {
    private final UserInfo userInfo;
    private final TimeZone timeZone;
    private final HttpSession httpSession;
    private final List<String[]> clientEvents = new ArrayList<>();
    private AppInstance currentApp;

    /** The HTTP session keeps attributes only, and holds the MXSession of the user under "MXSession". */
    public WebClientSession(UserInfo userInfo, TimeZone timeZone) {
        this.userInfo = userInfo;
        this.timeZone = timeZone;
        Map<String, Object> attributes = new HashMap<>();
        httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return attributes.remove(args[0]);
                    default:
                        // Any other HttpSession method, such as getId or invalidate, throws here,
                        // unlike a servlet container's session.
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        httpSession.setAttribute("MXSession", new MXSession(userInfo));
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public HttpSession getHttpSession() {
        return httpSession;
    }

    public AppInstance getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(AppInstance currentApp) {
        this.currentApp = currentApp;
    }

    /** Each event is {mini app id, event name, data}. */
    public List<String[]> getClientEvents() {
        return clientEvents;
    }
}
