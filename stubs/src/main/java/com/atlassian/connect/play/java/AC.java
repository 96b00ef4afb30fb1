// Stand-in for the add-on framework's sign-in and host access. A plain stand-in: no request signing.
// The user is the current request's user_id query parameter; the host is the one set in application.conf.
package com.atlassian.connect.play.java;

import com.atlassian.fugue.Option;

import play.Configuration;
import play.Play;
import play.libs.ws.WS;
import play.libs.ws.WSRequestHolder;
import play.mvc.Http;

public final class AC {

    private AC() {
    }

    /**
     * The user of the current request; none outside a request.
     */
    public static Option<String> getUser() {
        Http.Context context = Http.Context.current.get();
        return context == null ? Option.<String>none() : Option.option(context.request().getQueryString("user_id"));
    }

    /**
     * The host of the current request: the one host set in application.conf (ac.host.key, ac.host.baseUrl).
     */
    public static AcHost getAcHost() {
        Configuration configuration = Play.application().configuration();
        return new AcHost(configuration.getString("ac.host.key"), configuration.getString("ac.host.baseUrl"));
    }

    /**
     * A request on the host's base URL plus path, made as the given user when there is one.
     */
    public static WSRequestHolder url(String path, AcHost host, Option<String> user) {
        WSRequestHolder request = WS.url(host.getBaseUrl() + path);
        if (user.isDefined()) {
            request.setQueryParameter("user_id", user.get());
        }
        return request;
    }
}
