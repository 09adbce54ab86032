/*
 * Stores app settings and counters as static getters and setters over one private
 * SharedPreferences file. The file is opened through the application instance on every call, so no
 * Context is passed in. Each getter supplies its own default for a missing key, and each setter
 * uses commit, which writes to disk before returning. Some methods are synchronized on the class
 * and others are not, so only the synchronized ones exclude each other.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import ru.zendavex.app.LPApplication;

public class AppPreferences {

	/**
	 * Every accessor reopens the same lpsettings file, so values survive restarts and are shared
	 * by all callers in the process.
	 */
	private static final SharedPreferences prefs(final Context c) {
		return c.getSharedPreferences(
				"lpsettings", Context.MODE_PRIVATE);
	}

	public static long getFirstLoginTime(){
		// A result of 0 means no first-login time has been stored yet.
		return AppPreferences.prefs(LPApplication.getInstance()).getLong("app_vote_first_login_time", 0);
	}

	public static void markFirstLoginTime(){
		// Records the current time in milliseconds; setFirstLoginTime writes a caller-supplied
		// value to the same key instead.
		AppPreferences.prefs(LPApplication.getInstance()).edit().putLong("app_vote_first_login_time", System.currentTimeMillis()).commit();
	}

	public static void setFirstLoginTime(long time){
		AppPreferences.prefs(LPApplication.getInstance()).edit().putLong("app_vote_first_login_time", time).commit();
	}

	public static String getLastUserLogin(){
		// Returns an empty string, not null, when no login has been saved.
		return AppPreferences.prefs(LPApplication.getInstance()).getString("last_user_login", "");
	}

	public static void setLastUserLogin(String last_user_login){
		AppPreferences.prefs(LPApplication.getInstance()).edit().putString("last_user_login", last_user_login).commit();
	}
	public static String getLastUserLogin2(){
		return AppPreferences.prefs(LPApplication.getInstance()).getString("last_user_login_2", "");
	}
	public static void setLastUserLogin2(String last_user_login){
		AppPreferences.prefs(LPApplication.getInstance()).edit().putString("last_user_login_2", last_user_login).commit();
	}

	/**
	 * All four reminder methods here use the single key app_last_up_and_elite_reminder_time, so
	 * the Secondary and Now variants read and write the same value as the others.
	 */
	public static long getUpAndEliteReminderTime(){
		return AppPreferences.prefs(LPApplication.getInstance()).getLong("app_last_up_and_elite_reminder_time", 0);
	}
	public static void markUpAndEliteReminderTime(){
		AppPreferences.prefs(LPApplication.getInstance()).edit().putLong("app_last_up_and_elite_reminder_time", System.currentTimeMillis()).commit();
	}
	public static long getUpAndEliteReminderTimeSecondary(){
		return AppPreferences.prefs(LPApplication.getInstance()).getLong("app_last_up_and_elite_reminder_time", 0);
	}
	public static void markUpAndEliteReminderTimeNow(){
		AppPreferences.prefs(LPApplication.getInstance()).edit().putLong("app_last_up_and_elite_reminder_time", System.currentTimeMillis()).commit();
	}

	public static boolean isAnonymousChatAgreed(){
		return AppPreferences.prefs(LPApplication.getInstance()).getBoolean("anonymous_chat_agreement", false);
	}
	public static boolean isSendLocationPermitted() {
		// Defaults to true, so sending location counts as permitted until
		// setSendLocationPermitted(false) is called.
		return AppPreferences.prefs(LPApplication.getInstance()).getBoolean("send_location_permission", true);
	}
	/**
	 * Подтверждение, разрешающее отсылать свою геолокацию другим и показывать других
	 */

	public static void setSendLocationPermitted(boolean sendLocationPermitted) {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putBoolean("send_location_permission", sendLocationPermitted).commit();
	}

	public static void setAnonymousChatAgreed(boolean anonymousChatAgreement){
		AppPreferences.prefs(LPApplication.getInstance()).edit().putBoolean("anonymous_chat_agreement", anonymousChatAgreement).commit();
	}

	/**
	 * Return new go_active_counter value
	 */
	public static int incrementActiveCounter() {
		// Starts from -1 when nothing is stored, so the first call stores and returns 0, the next
		// returns 1, and so on.
		int counter = AppPreferences.prefs(LPApplication.getInstance()).getInt("app_vote_go_active_counter", -1);
		AppPreferences.prefs(LPApplication.getInstance()).edit().putInt("app_vote_go_active_counter", counter + 1).commit();
		return counter + 1;
	}

	public static void setActiveCounter(int counter) {
		// Overwrites the counter, so the next incrementActiveCounter returns this value plus one.
		AppPreferences.prefs(LPApplication.getInstance()).edit().putInt("app_vote_go_active_counter", counter).commit();
	}
	
	
	/**
	 * Сохранённое значение оценки приложения
	 */
	public static int getVote(){
		return AppPreferences.prefs(LPApplication.getInstance()).getInt("app_vote", AppPreferences.defaultVote);
	}
	public static void setVote(int vote){
		AppPreferences.prefs(LPApplication.getInstance()).edit().putInt("app_vote", vote).commit();
	}
	public static int defaultVote = AppPreferences.voteOne;

	public static int voteOne = 1;
	public static int voteTwo = 2;
	
	//--------------------------------------------------------------------------------------------------

	/**
	 * Словарь констант, сохранённый в настройках
	 */
	public static final synchronized String getConstDictionary() {
		// Returns null when no dictionary has been stored.
		return AppPreferences.prefs(LPApplication.getInstance()).getString("const_dictionary", null);
	}

	public static final synchronized void setConstDictionary(String value) {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putString("const_dictionary", value).commit();
	}

	public static final synchronized Boolean isFirstLaunch() {
		// Reports true until markFirstLaunchDone stores false under this key.
		return AppPreferences.prefs(LPApplication.getInstance()).getBoolean("firstlaunch-2.4", true);
	}

	public static final synchronized void markFirstLaunchDone() {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putBoolean("firstlaunch-2.4", false).commit();
	}

	public static final synchronized Boolean isIntroPassed() {
		// Defaults to true, and markIntroShown stores false under this key, so after
		// markIntroShown this returns false.
		return AppPreferences.prefs(LPApplication.getInstance()).getBoolean("intro_passed", true);
	}

	public static final synchronized void markIntroShown() {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putBoolean("intro_passed", false).commit();
	}

	// ---------------------------------------------------------------------------------------------
	// работа с кампаниями
	// ---------------------------------------------------------------------------------------------

	public static boolean wasCampaignAsked(int campaignId) {
		// Keys are built by prefixing the campaign id: campaign 7 uses 7_campaign_was_asked here
		// and 7_campaign_was_asked_answer for the answer stored by setCampaignAnswer.
		return AppPreferences.prefs(LPApplication.getInstance()).getBoolean(campaignId + "_campaign_was_asked", false);
	}

	public static void markCampaignAsked(int campaignId) {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putBoolean(campaignId + "_campaign_was_asked", true).commit();
	}

	public static void setCampaignAnswer(int campaignId, int answer) {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putInt(campaignId + "_campaign_was_asked_answer", answer).commit();
	}


	public static void enableGeochatPromoInGc() {
		// Both promo methods only ever store true for their keys.
		AppPreferences.prefs(LPApplication.getInstance()).edit().putBoolean("pref_geochat_show_promo_in_gc", true).commit();
	}

	public static void enableGeochatPromoInChat() {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putBoolean("pref_geochat_show_promo_in_chat", true).commit();
	}

	public static final synchronized void saveLastLocation(final Location location) {
		// A null location is ignored, leaving the previously saved coordinates in place.
		if (location == null) {
			return;
		}

		// Latitude and longitude are narrowed to float and committed in two separate edits, so
		// each is written to disk on its own.
		AppPreferences.prefs(LPApplication.getInstance()).edit().putFloat("last_latitude",
				(float) location.getLatitude()).commit();
		AppPreferences.prefs(LPApplication.getInstance()).edit().putFloat("last_longitude",
				(float) location.getLongitude()).commit();
	}

	public static String getLastBaseUrl() {
		return AppPreferences.prefs(LPApplication.getInstance()).getString("last_base_url", null);
	}

	public static void setLastBaseUrl(final String url) {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putString("last_base_url", url).commit();
	}

	// ---------------------------------------------------------------------------------------------
	// хранение значений из пушей
	// ---------------------------------------------------------------------------------------------
	public static void setPushStackData(int stackId, int data) {
		// Values are keyed by stack id, so stack 3 uses 3_push_stack_data; getPushStackData
		// returns 1 when nothing is stored.
		AppPreferences.prefs(LPApplication.getInstance()).edit().putInt("" + stackId + "_push_stack_data", data).commit();
	}

	public static int getPushStackData(int stackId) {
		return AppPreferences.prefs(LPApplication.getInstance()).getInt("" + stackId + "_push_stack_data", 1);
	}

	public static String getAffiliateId() {
		// Returns null when no affiliate id has been saved.
		String affiliateId = AppPreferences.prefs(LPApplication.getInstance()).getString("affiliate_id", null);

		return affiliateId;
	}

	public static void setAffiliateId(String affiliateId) {
		SharedPreferences prefs = AppPreferences.prefs(LPApplication.getInstance());
		prefs.edit().putString("affiliate_id", affiliateId).commit();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Получить, сколько раз открыта страница
	 * 
	 * @param pageName
	 *            Название страницы
	 */
	public static int getPageCount(final String pageName) {
		// A page with no stored count reports 1, not 0.
		return AppPreferences.prefs(LPApplication.getInstance()).getInt("pref_page_count_" + pageName, 1);
	}

	/**
	 * Сохранить количество переходов на страницу
	 */
	public static void incrementPageCount(final String pageName) {
		// Reads the current count through getPageCount and writes it plus one, so the first call
		// for a new page stores 2.
		AppPreferences
			.prefs(LPApplication.getInstance())
			.edit()
			.putInt("pref_page_count_" + pageName,
					AppPreferences.getPageCount(pageName) + 1)
			.commit();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Запоминает тип последнего прочитанного уведомления
	 */
	public static void setLastNotifyType(String uri) {
		AppPreferences.prefs(LPApplication.getInstance()).edit().putString("pref_last_notify_type", uri).commit();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Возвращает тип последнего прочитанного уведомления
	 */
	public static String getLastNotifyType() {
		// Returns an empty string when no type has been stored.
		return AppPreferences.prefs(LPApplication.getInstance()).getString("pref_last_notify_type", "");
	}

}
