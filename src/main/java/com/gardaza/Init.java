package com.gardaza;

public class Init {

    // The backend's base URL; the system property gardaza.api points it at another server.
    public static String API_PATH = System.getProperty("gardaza.api", "http://127.0.0.1:8080/api/");

    /**
     * This is built once from API_PATH when the class loads; a later change to API_PATH does not
     * reach it.
     */
    public static String API_OTP_VERIFIED = API_PATH + "otp_verified";
}
