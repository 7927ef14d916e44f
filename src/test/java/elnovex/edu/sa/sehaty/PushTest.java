/*
 * Feeds data messages straight to FCMMessagingService under Robolectric and inspects the
 * notification it posts, the intent behind its content PendingIntent and the receipt it records in
 * the service log. push() builds the Bundle that RemoteMessage wraps and compares the notification
 * lists before and after delivery, so only the new notification counts. opens() reads the last
 * saved intent of the PendingIntent, which is the one the tap starts. waitForReceipt polls the
 * service log under its lock until a notification entry with the given pnnumber appears.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Push messages: the notification each type posts, what tapping it opens, and the receipt logged on the service. */
public class PushTest extends AppTest {

    /** Hands a data message to the app's messaging service as Firebase delivers it; returns the one notification it posts. */
    private Notification push(String... data) {
        // The sender and message id are fixed keys that each delivered message carries.
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("google.message_id", "0:1700000000000000%0");
        // Data comes as name and value pairs, so i steps by two: ("lang", "en", "title", "X") runs
        // with i = 0 and i = 2 and puts two extras.
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        // A snapshot taken before delivery lets removeAll leave only what this message posted, and
        // exactly one notification is required.
        List<Notification> before = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(message));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        posted.removeAll(before);
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** The intent that tapping the notification starts. */
    private static Intent opens(Notification notification) {
        // A PendingIntent can hold a stack of intents; the last in the array is the one that opens
        // on top.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private void waitForReceipt(String pnnumber) {
        waitFor(() -> {
            // The log is shared with the service's thread, so it is read under its lock; waitFor
            // reruns the lambda until it returns true.
            synchronized (service) {
                for (JsonElement e : service.log()) {
                    JsonObject o = e.getAsJsonObject();
                    // Only entries of type notification whose pnnumber matches count as the
                    // receipt.
                    if ("notification".equals(o.get("type").getAsString()) && pnnumber.equals(o.get("pnnumber").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void anAppointmentReminderOpensTheAppointment() {
        // The appointment's fields go in as data pairs and must all come back as extras of the
        // ApptDetails intent.
        Notification n = push("notificationtype", "POP", "lang", "en", "title", "Appointment reminder",
                "body", "You have an appointment tomorrow.", "building", "B1", "facility", "Main Clinic",
                "visitplace", "Room 12", "specialty", "Cardiology", "patientname", "Ahmed Ali Alharbi", "mrn", "100001",
                "visitdate", "01/05/2025 09:30", "appointmentId", "APT-1", "pnnumber", "PN-1");
        assertEquals("Appointment reminder", shadowOf(n).getContentTitle().toString());
        assertEquals("You have an appointment tomorrow.", shadowOf(n).getContentText().toString());
        Intent appointment = opens(n);
        assertEquals(ApptDetails.class.getName(), appointment.getComponent().getClassName());
        String[][] extras = {{"building", "B1"}, {"facility", "Main Clinic"}, {"visitplace", "Room 12"},
                {"specialty", "Cardiology"}, {"patientname", "Ahmed Ali Alharbi"}, {"mrn", "100001"},
                {"visitdate", "01/05/2025 09:30"}, {"appointmentId", "APT-1"}, {"pnnumber", "PN-1"}, {"lang", "en"}};
        for (String[] extra : extras) {
            assertEquals(extra[1], appointment.getStringExtra(extra[0]));
        }
        waitForReceipt("PN-1");
        // A second reminder with another appointment id must not change the intent the first
        // notification holds, so opens(n) still yields APT-1.
        push("notificationtype", "POP", "lang", "en", "title", "Appointment reminder", "body", "You have another appointment.",
                "appointmentId", "APT-2", "pnnumber", "PN-3");
        assertEquals("APT-1", opens(n).getStringExtra("appointmentId"));
    }

    @Test
    public void aQueueTicketOpensTheTicket() {
        // A TKN message opens QSmartDetails, with the body passed as the message extra and the
        // token and language passed unchanged.
        Notification n = push("notificationtype", "TKN", "lang", "ar", "title", "رقم الانتظار",
                "body", "رقمك A-17، يرجى التوجه إلى الشباك 4", "token", "A-17", "pnnumber", "PN-2");
        Intent ticket = opens(n);
        assertEquals(QSmartDetails.class.getName(), ticket.getComponent().getClassName());
        assertEquals("رقمك A-17، يرجى التوجه إلى الشباك 4", ticket.getStringExtra("message"));
        assertEquals("A-17", ticket.getStringExtra("token"));
        assertEquals("ar", ticket.getStringExtra("lang"));
        waitForReceipt("PN-2");
    }
}
