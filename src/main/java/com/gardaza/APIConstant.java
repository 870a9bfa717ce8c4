/*
 * Builds each server endpoint URL by appending a route name to Init.API_PATH. The values are
 * computed once, when the class is first loaded, so Init.API_PATH must already hold its final
 * value by then; a later change to it does not reach these strings. The fields are public and not
 * final, so any code can reassign an endpoint at runtime. Some field names differ from their
 * routes: API_UPLOAD_SCREENSHOT posts to update_review, API_CAPCHA to question, and API_ADs_APP to
 * click.
 */
package com.gardaza;

public class APIConstant {

    /**
     * String.replace swaps every occurrence of "api/", so a base ending in "api/" becomes one
     * ending in "files/"; a base without "api/" is left unchanged.
     */
    public static String IMAGE_PATH = Init.API_PATH.replace("api/", "files/");

    public static String API_UPLOAD_SCREENSHOT = Init.API_PATH + "update_review";

    /**
     * Same route string as the review lookup name suggests, while API_GET_REVIEW below uses
     * get_review_images.
     */
    public static String API_GET_SCREENSHOT = Init.API_PATH + "get_review";

    public static String API_SAVE_REVIEW = Init.API_PATH + "save_review";

    public static String API_GET_REVIEW = Init.API_PATH + "get_review_images";

    public static String API_UPDATE_PROFILE = Init.API_PATH + "update_profile";

    public static String API_GET_PROFILE = Init.API_PATH + "get_profile";

    public static String API_EXCHANGE = Init.API_PATH + "exchanges";

    public static String API_DOMESTIC_EXCHANGE = Init.API_PATH + "domestic_exchanges";

    public static String API_CONVERTER = Init.API_PATH + "converters";

    /**
     * ApplicationInstallBroadcastReceiver posts both of its ad-click credit requests to this
     * route.
     */
    public static String API_ADs_APP = Init.API_PATH + "click";

    public static String API_IMPRESSION = Init.API_PATH + "impression";

    public static String API_WALLET = Init.API_PATH + "wallet";

    public static String API_VIDEO = Init.API_PATH + "video";

    /**
     * Posted by ApplicationInstallBroadcastReceiver only when the installed package equals the one
     * the user clicked in EarnMoreFragment.
     */
    public static String API_INSTALL_APP = Init.API_PATH + "install_app";

    public static String API_APPLICATION = Init.API_PATH + "application";

    public static String API_FAQ = Init.API_PATH + "faq";

    public static String API_NETWORK = Init.API_PATH + "network";

    public static String API_NOTIFICATION = Init.API_PATH + "notification";

    public static String API_INIT = Init.API_PATH + "initial";

    public static String API_LOGIN = Init.API_PATH + "login";

    public static String API_FORGOT_PASSWORD = Init.API_PATH + "forgot_password";

    public static String API_T_AND_C = Init.API_PATH + "terms_and_condition";

    public static String API_SIGN_UP = Init.API_PATH + "signup";

    public static String API_WALLPAPER = Init.API_PATH + "wallpaper";

    public static String API_RESET_PASSWORD = Init.API_PATH + "reset_password";

    public static String API_TEAM_STATUS = Init.API_PATH + "team_status";

    public static String API_SHARE_MESSAGE = Init.API_PATH + "shareApp";

    public static String API_TRANSFER_REQUEST = Init.API_PATH + "transfer_request";

    public static String API_DOMESTIC_TRANSFER_REQUEST = Init.API_PATH + "domestic_transfer_request";

    public static String API_TRANSFER_HISTORY = Init.API_PATH + "transfer_history";

    public static String API_DOMESTIC_TRANSFER_HISTORY = Init.API_PATH + "domestic_transfer_history";

    public static String API_GET_SUPPORT_TITLE = Init.API_PATH + "getSupportTitle";

    public static String API_SUPPORT_REQUEST = Init.API_PATH + "support_request";

    public static String API_SUPPORT_HISTORY = Init.API_PATH + "support_history";

    public static String API_TASK = Init.API_PATH + "task";

    public static String API_NEWS = Init.API_PATH + "news";

    public static String API_VERIFY_MOBILE = Init.API_PATH + "mobile_verify";

    public static String API_CHARGES = Init.API_PATH + "getCharges";

    public static String API_PAYTM_CHARGES = Init.API_PATH + "getPaytmCharges";

    public static String API_PAYTM_NOTIFICATION = Init.API_PATH + "paytm_notification";

    public static String API_PAYTM_REQUEST = Init.API_PATH + "paytm_request";

    public static String API_PAYTM_HISTORY = Init.API_PATH + "paytm_history";

    public static String API_CAPCHA = Init.API_PATH + "question";

    public static String API_SEND_NUMBER = Init.API_PATH + "contact_number";

    public static String API_TASK_DATA = Init.API_PATH + "getTaskData";

    public static String API_CLICK_CONFIG = Init.API_PATH + "getClickConfigs";

    public static String API_VIDEO_TASK = Init.API_PATH + "video_task";
}
