package android.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Dictionary;
import com.garlelio.createdictionary.utilities.SnackBarCreator;
import com.garlelio.createdictionary.utilities.Utilities;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves mDictionary as a PDF: its words are written as an HTML page, a WebView lays the page out, and
 * the WebView's print adapter writes it into the document the user picked. It sits in android.print
 * because the print adapter's LayoutResultCallback and WriteResultCallback can only be made from here.
 */
public class PdfConverter {
    /**
     * Set before the create-document intent starts; the intent's title and the PDF are taken from it.
     */
    public static Dictionary mDictionary;
    private static PdfConverter mInstance;
    private Context mContext;
    private Uri mUri;
    private WebView mWebView;

    private PdfConverter() { }

    public static synchronized PdfConverter getInstance() {
        if (mInstance == null)
            mInstance = new PdfConverter();
        return mInstance;
    }

    /**
     * Must be called on the main thread with an Activity, which the WebView and the snack bar need.
     */
    public void convert(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
        mWebView = new WebView(context);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                print();
            }
        });
        mWebView.loadDataWithBaseURL(null, buildHtml(context), "text/html", "UTF-8", null);
    }

    /**
     * The dictionary's name, then each word in the dictionary's sort order with its types, meanings
     * and examples.
     */
    String buildHtml(Context context) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><style>")
                .append("body{font-family:sans-serif;} .types{color:#888888;font-style:italic;} .examples{color:#555555;font-style:italic;}")
                .append("</style></head><body><h1 dir=\"auto\">").append(TextUtils.htmlEncode(mDictionary.getName())).append("</h1>");
        // The table name and the order are identifiers, so they are concatenated as in WordListFragment.
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT word, meanings, examples, type FROM " + mDictionary.getTable() + " INNER JOIN words ON words.oid = " +
                        mDictionary.getTable() + ".id ORDER BY " + DatabaseHelper.getSortOrder(mDictionary), null);
        while (cursor.moveToNext()) {
            html.append("<div dir=\"auto\"><h3><b>").append(TextUtils.htmlEncode(cursor.getString(0))).append("</b>");
            if (cursor.getString(3) != null && !cursor.getString(3).isEmpty())
                html.append(" <span class=\"types\">(").append(TextUtils.htmlEncode(cursor.getString(3))).append(")</span>");
            html.append("</h3>");
            appendList(html, Utilities.stringToList(cursor.getString(1)), "meanings");
            appendList(html, Utilities.stringToList(cursor.getString(2)), "examples");
            html.append("</div>");
        }
        cursor.close();
        return html.append("</body></html>").toString();
    }

    private void appendList(StringBuilder html, String[] items, String className) {
        if (items.length == 0)
            return;
        html.append("<ul class=\"").append(className).append("\">");
        for (String item : items)
            html.append("<li>").append(TextUtils.htmlEncode(item)).append("</li>");
        html.append("</ul>");
    }

    /**
     * Runs once the page is loaded: lays it out on A4 pages and writes every page into mUri.
     */
    private void print() {
        final PrintDocumentAdapter adapter = mWebView.createPrintDocumentAdapter(mDictionary.getName());
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        adapter.onStart();
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor;
                try {
                    descriptor = mContext.getContentResolver().openFileDescriptor(mUri, "w");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                try {
                                    descriptor.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                adapter.onFinish();
                                new Handler(Looper.getMainLooper()).post(PdfConverter.this::showSnackBar);
                            }
                        });
            }
        }, null);
    }

    /**
     * "Open" views the written PDF.
     */
    private void showSnackBar() {
        final Uri uri = mUri;
        new SnackBarCreator(((Activity) mContext).findViewById(R.id.nav_host_fragment), mContext).showPDFSnackBar(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        });
    }
}
