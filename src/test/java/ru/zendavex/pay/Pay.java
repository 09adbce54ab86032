package ru.zendavex.pay;

import ru.zendavex.Fixtures;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;

/** Payment tests' people: someone living in the app's home country (3159), where phone and card payment are offered. */
final class Pay {

    static User signInAtHome(String login, String name) {
        Fixtures.Device d = Fixtures.person(login, name, 1);
        d.call("a-edit/prof-main", "name", name, "country", "3159", "region", "3160", "city", "3161");
        ApiResponse r = LPApplication.getInstance().getApiClient().authorize(login, Fixtures.PASSWORD, false, false, false, false);
        if (!r.success) throw new IllegalStateException("app sign-in " + login + ": " + r.message);
        return LPApplication.getInstance().getApiClient().getCurrentUser();
    }

    private Pay() {
    }
}
