/*
 * String constants shared as interface fields: two message keys, a sender project ID and the
 * notification server address.
 */
package elnovex.edu.sa.sehaty;

public interface Config {

    public static final String MESSAGE_KEY = "message";
    public static final String MESSAGE_ID = "id";

    // Sender / Google Project ID
    public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

    // Notification Server URL
    public static final String APP_SERVER_URL = "http://203.0.113.10:8080/GCM-App-Server/GCMNotification?shareRegId=1";
}
