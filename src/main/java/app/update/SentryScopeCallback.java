/*
 * Writes one string into a Sentry scope: as the user id when type is 0, otherwise as the extra
 * "settings_json_str".
 */
package app.update;

import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.protocol.User;

public final class SentryScopeCallback implements ScopeCallback {
    public final int type;
    public final String value;

    public SentryScopeCallback(String value, int type) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final void run(IScope scope) {
        switch (type) {
            case 0:
                User user = new User();
                user.setId(value);
                // The new User carries only this id.
                scope.setUser(user);
                break;
            default:
                scope.setExtra("settings_json_str", value);
                break;
        }
    }
}
