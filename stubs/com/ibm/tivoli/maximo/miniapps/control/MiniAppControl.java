/* Stand-in for the host platform's mini-app control: pushes an event to a mini app in the browser (kept on the session, as there is no browser). */
package com.ibm.tivoli.maximo.miniapps.control;

import psdi.webclient.system.session.WebClientSession;

public class MiniAppControl {
    public static void pushClientEvent(WebClientSession session, String miniAppId, String eventName, String data) {
        session.getClientEvents().add(new String[] {miniAppId, eventName, data});
    }
}
