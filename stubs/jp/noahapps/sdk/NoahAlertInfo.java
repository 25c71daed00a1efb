/*
 * Stand-in for the Noah offerwall SDK: one alert message (title, message, button label) that the
 * service hands to the app.
 */
package jp.noahapps.sdk;

public class NoahAlertInfo {
    private final String title, message, button;

    public NoahAlertInfo(String title, String message, String button) {
        this.title = title;
        this.message = message;
        this.button = button;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getButton() {
        return button;
    }
}
