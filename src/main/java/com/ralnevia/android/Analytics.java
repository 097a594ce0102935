/*
 * Sends screen views, events and social hits to Google Analytics through one lazily created
 * Tracker. init must run with the Application before any send, because the tracker is built from
 * that stored application on first use. The enums supply the labels sent as category, action,
 * network and social action, through their toString overrides.
 */
package com.ralnevia.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    /**
     * Null until init runs; getTracker passes it to GoogleAnalytics.getInstance.
     */
    private static Application application;
    private static Tracker tracker;

    public static void init(Application application){
        Analytics.application = application;
    }

    /**
     * Builds the tracker on the first call from the XML tracker configuration, turns on automatic
     * activity reports and advertising-ID collection, then returns the same instance on every
     * later call.
     */
    private static Tracker getTracker(){
        if(tracker == null){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            // Initianize with Application.
            analytics.enableAutoActivityReports(application);
            // Assign the tracker ID as xml.
            tracker = analytics.newTracker(R.xml.app_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    /**
     * The screen name is set on the shared tracker before sending, so it also applies to later
     * hits from that tracker.
     */
    public static void sendScreen(String screeName){
        getTracker().setScreenName(screeName);
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Category and action go out as the enum labels, for example SEARCH with CREATE sends category
     * "search" and action "create".
     */
    public static void sendEvent(AnalyticsCategory category, AnalyticsAction action){
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString()).build());
    }

    public static void sendSocialEvent(AnalyticsSocialNetwork socialNetwork, AnalyticsSocialAction action){
        getTracker().send(new HitBuilders.SocialBuilder().setNetwork(socialNetwork.toString()).setAction(action.toString()).build());
    }

    /**
     * Each constant carries the label returned by toString, and that label, not the constant name,
     * is what analytics receives.
     */
    public enum AnalyticsCategory {
        ANALYTICS_CATEGORY_REMARK("remark"),
        ANALYTICS_CATEGORY_MESSAGE("message"),
        ANALYTICS_CATEGORY_REQUEST("request"),
        ANALYTICS_CATEGORY_SEARCH("search"),
        ANALYTICS_CATEGORY_PERSON("person"),
        ANALYTICS_CATEGORY_CHAT("chat"),
        ANALYTICS_CATEGORY_GENERAL("general");
        private String categoryName;

        AnalyticsCategory(String categoryName) {
            this.categoryName = categoryName;
        }

        @Override
        public String toString(){
            return categoryName;
        }
    }

    public enum AnalyticsAction{
        ANALYTICS_ACTION_CREATE("create"),
        ANALYTICS_ACTION_REPORT("report"),
        ANALYTICS_ACTION_DELETE("delete"),
        ANALYTICS_ACTION_SMILE("smile"),
        ANALYTICS_ACTION_VIEW("view"),
        ANALYTICS_ACTION_FAVORITE("favorite"),
        ANALYTICS_ACTION_CHECK_SEEN_BY("check_seen_by"),
        ANALYTICS_ACTION_REGISTER("register"),
        ANALYTICS_ACTION_LOGIN("login"),
        ANALYTICS_ACTION_LOGOUT("logout");
        private String actionName;

        AnalyticsAction(String actionName) {
            this.actionName = actionName;
        }

        @Override
        public String toString(){
            return actionName;
        }
    }

    public enum AnalyticsSocialNetwork{
        ANALYTICS_SOCIAL_NETWORK_WECHAT("wechat"),
        ;
        private String networkName;

        AnalyticsSocialNetwork(String networkName) {
            this.networkName = networkName;
        }

        @Override
        public String toString(){
            return networkName;
        }
    }

    public enum AnalyticsSocialAction{
        ANALYTICS_SOCIAL_ACTION_INVITE("invite"),
        ;
        private String actionName;

        AnalyticsSocialAction(String actionName) {
            this.actionName = actionName;
        }

        @Override
        public String toString(){
            return actionName;
        }
    }


}
