package ru.zendavex.utill;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

/**
 * Decides which purchase promo a user sees on resume, by registration date (unix seconds) and the
 * remote switches: the elite trial in the first week after registration, the premium promo after
 * the third day, the promo dialog from the second day on. Premium users see none of them.
 */
public class PromoHelper {
    private static final long DAY = 24 * 60 * 60;
    private static final long TRIAL_DAYS = 7;
    private static final long PREMIUM_PROMO_AFTER_DAYS = 3;
    private static final long SHOW_DELAY_MS = 2000;
    private static PromoHelper instance;

    public static PromoHelper getInstance() {
        if (instance == null) {
            instance = new PromoHelper();
        }
        return instance;
    }

    /** Counts this visit in the remote switches' click gates. */
    public void refresh() {
        RemoteConfigManager.getInstance();
        RemoteConfigManager.resetClickCounters();
    }

    public static boolean shouldShowEliteTrial(long regDate) {
        return RemoteConfigManager.shouldShowTrialPopup(isPremium()) && daysSince(regDate) < TRIAL_DAYS;
    }

    public static boolean shouldShowPremiumPromo(long regDate) {
        return RemoteConfigManager.shouldShowPremiumPopup(isPremium()) && daysSince(regDate) >= PREMIUM_PROMO_AFTER_DAYS;
    }

    public static long getShowDelay() {
        return SHOW_DELAY_MS;
    }

    public boolean shouldShowPromoDialog(long regDate) {
        return !isPremium() && daysSince(regDate) >= 1;
    }

    private static long daysSince(long regDate) {
        return (System.currentTimeMillis() / 1000 - regDate) / DAY;
    }

    private static boolean isPremium() {
        User user = LPApplication.getInstance().getApiClient().getCurrentUser();
        return user != null && user.isStar;
    }
}
