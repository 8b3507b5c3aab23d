/*
 * Shows and updates one status notification for each kind of background process. The process ID
 * given to the constructor picks the title row in TITLES, the stage row in STAGES and the row in
 * COMPLETION_TEXTS. It is also used as the notification ID and the channel ID, so a second helper
 * for the same process posts over the first one. The constructor posts the first stage at once,
 * except for the images process, which appears only when finishNotification is called. Callers
 * advance with setStage and end with finishNotification, which swaps in the completion texts, a
 * tick icon and, for share and receive, a tap action. The static showProcessDialog is independent
 * of all this: it is an in-app dialog announcing a process, which the user can switch off
 * permanently.
 */
package com.garlelio.createdictionary.settings;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.Utilities;

public class NotificationHelper {

    // Indices associated with subsequent stages on the basis of which notification texts are displayed.
    public static final int FIRST_STAGE = 0;
    public static final int SECOND_STAGE = 1;
    public static final int THIRD_STAGE = 2;

    // Process IDs
    public static final int BACKUP_NOW_PROCESS_ID = 0;
    public static final int SHARE_PROCESS_ID = 1;
    public static final int RECEIVE_PROCESS_ID = 2;
    public static final int IMAGES_PROCESS_ID = 3;

    // An array containing the IDs of string resources associated with pending process titles.
    private static final int[] TITLES = {
            R.string.backing_up,
            R.string.sharing_selected,
            R.string.receiving_dictionaries,
            R.string.downloading_images
    };

    // An array containing the IDs of string resources associated with ongoing process stages.
    private final int[][] STAGES = {
            {
                    R.string.backup_first_stage,
                    R.string.backup_second_stage,
                    R.string.backup_third_stage
            },
            {
                    R.string.sharing_first_stage,
                    R.string.sharing_second_stage,
                    R.string.sharing_third_stage
            },
            {
                    R.string.receiving_first_stage,
                    R.string.receiving_second_stage
            }
    };

    // An array containing the IDs of string resources associated with texts to be shown for completed processes.
    private final int[][] COMPLETION_TEXTS = {
            {R.string.backup_complete, R.string.backup_complete_subtext},
            {R.string.sharing_complete, R.string.sharing_complete_notification_subtext},
            {R.string.receiving_complete, R.string.receiving_complete_subtext},
            {R.string.images_download_complete, R.string.images_download_complete_subtext}
    };

    /**
     * Set equal to CURRENT_PROCESS_ID in showNotification. Every notify call and the channel use
     * it.
     */
    private int CURRENT_NOTIFICATION_ID;
    private final int CURRENT_PROCESS_ID;
    private String mTitle;  // Shown when the notification is in process.
    /**
     * Read only by the share branch of finishNotification, so setOtp must run before that call.
     */
    private String mOTP;

    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat mNotificationManager;
    private final Context mContext;


    /** Constructor used to instantiate the notification builder.
     * @param processID An integer indicating the type of process for which the notification is to be shown.
     */
    public NotificationHelper(Context context, int processID) {
        mContext = context;
        CURRENT_PROCESS_ID = processID;
        showNotification();
    }

    // Creates the notification channel and shows notification.
    public void showNotification() {
        // For example, backup always posts under notification ID 0 and channel "0". Repeating the
        // same process therefore replaces its notification instead of adding another one.
        CURRENT_NOTIFICATION_ID = CURRENT_PROCESS_ID;
        mTitle = mContext.getString(TITLES[CURRENT_NOTIFICATION_ID]);
        // The channel is created before the builder, with the same string ID, so on Android O and
        // later the posted notification has a channel to belong to.
        createNotificationChannel();
        mBuilder = new NotificationCompat.Builder(mContext, Integer.toString(CURRENT_NOTIFICATION_ID))
                .setSmallIcon(R.drawable.add_dictionary_icon)
                .setContentTitle(mTitle)
                .setOngoing(CURRENT_PROCESS_ID == SHARE_PROCESS_ID)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mNotificationManager = NotificationManagerCompat.from(mContext);
        // The images download process has no stages and is not shown until it finishes.
        if(CURRENT_PROCESS_ID != IMAGES_PROCESS_ID) {
            setStage(FIRST_STAGE);
            mNotificationManager.notify(CURRENT_NOTIFICATION_ID, mBuilder.build());
        }
    }

    public void setStage(int stage) {
        // Each stage text replaces the expanded big-text content. Posting under the same ID
        // updates the notification in place. The stage must be a valid column for this process's
        // row.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(mContext.getString(STAGES[CURRENT_PROCESS_ID][stage])));
        mNotificationManager.notify(CURRENT_NOTIFICATION_ID, mBuilder.build());
    }

    public void finishNotification() {
        PendingIntent pendingIntent;
        // Receive and images get an intent that opens MainActivity as a fresh task. Share gets an
        // intent that opens ShareSuccessDialog carrying the OTP. Backup gets no intent.
        switch (CURRENT_PROCESS_ID){
            case RECEIVE_PROCESS_ID:
            case IMAGES_PROCESS_ID:
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The notification ID is used as the request code, so each process keeps its own
                // pending intent. FLAG_CANCEL_CURRENT replaces any earlier intent with the same
                // code.
                pendingIntent = PendingIntent.getActivity(mContext, CURRENT_NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                break;
            case SHARE_PROCESS_ID:
                Intent i = new Intent(mContext, ShareSuccessDialog.class);
                i.putExtra("otp", mOTP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT makes the share intent usable for one tap only.
                pendingIntent = PendingIntent.getActivity(mContext, CURRENT_NOTIFICATION_ID, i, PendingIntent.FLAG_ONE_SHOT);
                break;
            default:
                pendingIntent = null;
        }
        mBuilder.setContentTitle(mContext.getString(COMPLETION_TEXTS[CURRENT_PROCESS_ID][0]))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(COMPLETION_TEXTS[CURRENT_PROCESS_ID][1])))
                .setSmallIcon(R.drawable.tick_icon)
                .setOngoing(false)
                .setAutoCancel(true);
        // Only share and receive get a tap action attached. Auto-cancel then removes the
        // notification when it is tapped.
        if(CURRENT_PROCESS_ID != BACKUP_NOW_PROCESS_ID && CURRENT_PROCESS_ID != IMAGES_PROCESS_ID)
            mBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(CURRENT_NOTIFICATION_ID, mBuilder.build());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = mTitle;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel's name and description are both the process title taken from TITLES.
            NotificationChannel channel = new NotificationChannel(Integer.toString(CURRENT_NOTIFICATION_ID), mTitle, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showProcessDialog(Context context, int processId) {
        SharedPreferences prefs = Utilities.getSharedPreferences(context);
        // The preference defaults to true, so the dialog appears until the user chooses not to
        // show it again.
        if(prefs.getBoolean("show_process_dialog", true)) {
            Dialog dialog = new Dialog(context, R.style.DialogBackgroundHalfRound);
            dialog.setContentView(R.layout.notification_process_dialog);

            int icon;
            // Backup shows the backup icon and receive shows the download icon; share and images
            // both show the upload icon.
            if (processId == BACKUP_NOW_PROCESS_ID)
                icon = R.drawable.backup_icon;
            else if (processId == RECEIVE_PROCESS_ID)
                icon = R.drawable.cloud_download_icon;
            else
                icon = R.drawable.cloud_upload_icon;

            ((TextView) dialog.findViewById(R.id.header)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            ((TextView) dialog.findViewById(R.id.header)).setText(context.getString(TITLES[processId]));

            dialog.findViewById(R.id.do_not_show_again_button).setOnClickListener(view -> {
                // This stores the opt-out that the check above reads on every later call.
                Utilities.getSharedPreferences(context).edit()
                        .putBoolean("show_process_dialog", false).apply();
                dialog.dismiss();
            });
            dialog.findViewById(R.id.ok_button).setOnClickListener(view -> dialog.dismiss());

            dialog.show();
        }
    }

    public void setOtp(String otp){
        mOTP = otp;
    }
}
