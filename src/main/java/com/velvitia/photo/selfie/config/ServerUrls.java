/*
 * Builds server URLs by appending a fixed path to baseUrl for each UrlType.
 */
package com.velvitia.photo.selfie.config;

public class ServerUrls {
    private ServerUrls() {
    }

    public static String baseUrl = "http://photo-server.example";

    public enum UrlType {
        GET_HEADER
    }

    public static String getUrl(UrlType type) {
        switch (type) {
            case GET_HEADER:
                return baseUrl + "/beautyselfie/header.php";
        }
        // Returned for a type with no case above.
        return null;
    }
}
