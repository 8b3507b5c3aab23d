/*
 * Robolectric tests of saving a dictionary as PDF from the drawer. start() seeds three words and
 * saveAsPdf() taps the fourth item of the first row's popup menu. Each test then plays the
 * system's part: it grants or refuses the storage permission and hands back a chosen document. One
 * test reads the written PDF back with PDFBox and checks its text. The other walks through the
 * permission request, the rationale dialog and the request result.
 */
package android.print;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.DatabaseHelper;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Save a dictionary as PDF from its drawer row menu. */
@RunWith(RobolectricTestRunner.class)
public class PdfConverterTest extends AppTest
{
    /** A MainActivity whose "Default" dictionary holds three words. */
    private static MainActivity start()
    {
        // setup() runs the activity through create, start, resume and visible before the database
        // helper is fetched for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();
        // The rows get updated values 2, 1 and 0, which fixes their order when sorted by updated
        // descending. The last two have no type. The first packs two meanings joined by __,__,
        // which the expected PDF text shows as separate meanings.
        db.execSQL("INSERT INTO words (word, meanings, examples, type, updated) VALUES (?, ?, ?, ?, 2), (?, ?, ?, NULL, 1), (?, ?, ?, NULL, 0)",
                new Object[]{"fox", "a wild animal__,__a clever person", "The fox ran.", "Noun", "R&D", "research", "R&D pays.", "owl", "a bird", "An owl hooted."});
        db.execSQL("INSERT INTO _1 (id) SELECT oid FROM words");
        // Moves the main looper's clock 1.5 s on, so work the activity posted, delayed or not,
        // runs before the drawer is used.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity;
    }

    /** Row menu of the drawer's first dictionary, item "Save as PDF". */
    private static void saveAsPdf(MainActivity activity)
    {
        RecyclerView drawer = activity.findViewById(R.id.nav_dictionaries_recycler_view);
        drawer.getChildAt(0).findViewById(R.id.dots_button).performClick();
        shadowOf(getMainLooper()).idle();
        // The popup menu opens as a separate window, so it is searched for among the window
        // manager's views, taking the last one added.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1));
        // Position and id 3 pick the fourth entry; no row view is passed.
        menu.performItemClick(null, 3, 3);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView in the tree under view, or null. For a
     * view that is not a ViewGroup the loop does not run.
     */
    private static ListView find(View view)
    {
        if(view instanceof ListView) return (ListView) view;
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if(find(((ViewGroup) view).getChildAt(i)) != null) return find(((ViewGroup) view).getChildAt(i));
        return null;
    }

    @Test
    public void savesTheDictionary() throws Exception
    {
        MainActivity activity = start();
        // With the permission already granted, the save goes straight to the document picker with
        // no request.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        saveAsPdf(activity);

        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("Default", intent.getStringExtra(Intent.EXTRA_TITLE));

        // A file in the app's private folder serves as the chosen document. Receiving it with
        // RESULT_OK makes the app write the PDF there.
        Uri uri = Uri.fromFile(new File(activity.getFilesDir(), "Default.pdf"));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(getMainLooper()).idle();
        byte[] pdf = Files.readAllBytes(new File(uri.getPath()).toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        try(PDDocument document = Loader.loadPDF(pdf))
        {
            // the words in the dictionary's order (updated DESC), each with its types, meanings and examples
            String text = new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
            // Collapsing whitespace makes the check independent of line breaks. The trailing space
            // comes from the final line end, and the untyped words R&D and owl carry no
            // parentheses.
            assertEquals("Default fox (Noun) a wild animal a clever person The fox ran. R&D research R&D pays. owl a bird An owl hooted. ", text);
        }

        // "Open" views it
        activity.findViewById(R.id.snack_bar_action_button).performClick();
        // The snack bar's action starts a view intent for the same URI and type.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(uri, open.getData());
    }

    @Test
    public void asksForPermission()
    {
        MainActivity activity = start();
        // No permission was granted here, so the save first requests it.
        saveAsPdf(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // once refused, the rationale explains before asking again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        saveAsPdf(activity);
        // assertSame shows that no new request was made; with the rationale flag set, the dialog
        // is shown instead.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pdf_permission_rationale), ((TextView) rationale.findViewById(R.id.sub_text)).getText().toString());
        rationale.findViewById(R.id.ok_button).performClick();
        // Tapping OK in the rationale makes the request, with request code 786.
        assertEquals(786, shadowOf(activity).getLastRequestedPermission().requestCode);

        // granted: the document is asked for
        shadowOf(activity).clearNextStartedActivities();
        // Answers that request as granted (0 is PERMISSION_GRANTED). The started intents were
        // cleared first, so the next one read is the document request.
        activity.onRequestPermissionsResult(786, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("Default", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
    }
}
