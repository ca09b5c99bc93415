/*
 * Stand-in for the Facebook Graph API (graph.facebook.com), part of the backend stand-in. It
 * knows only the accounts a run or test registers with addUser, each under the access token it
 * opens the app's Facebook session with: "/me" answers with that account's profile, an unknown
 * token gets Graph's OAuth error, and "/{id}/picture" serves a picture.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class FacebookGraph {
    private final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();

    /** Registers a Facebook account that signs in with this access token. */
    public synchronized void addUser(String accessToken, String id, String firstName, String lastName, String email) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", id);
        profile.put("name", firstName + " " + lastName);
        profile.put("first_name", firstName);
        profile.put("last_name", lastName);
        profile.put("email", email);
        profiles.put(accessToken, profile);
    }

    synchronized Backend.Reply handle(String path, Map<String, String> params) {
        if (path.endsWith("/picture")) {
            return Backend.image(Catalogue.png(path));
        }
        if (path.endsWith("/me")) {
            // The fields parameter is ignored here; Graph gives only id and name unless fields
            // asks for more.
            Map<String, Object> profile = profiles.get(params.get("access_token"));
            return profile == null ? error(400, "Invalid OAuth access token.", "OAuthException", 190) : Backend.ok(profile);
        }
        return error(404, "Unsupported request: " + path, "GraphMethodException", 100);
    }

    private static Backend.Reply error(int status, String message, String type, int code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("type", type);
        error.put("code", code);
        return Backend.json(status, Map.of("error", error));
    }
}
