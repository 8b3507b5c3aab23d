/*
 * Stand-in for the WebView's browser engine (its renderer and print adapter), which the host (Robolectric) does
 * not have: a Robolectric shadow, registered for every run in src/test/resources/robolectric.properties, that
 * keeps Robolectric's own WebView shadow and adds only what PdfConverter's path needs. A page loaded by
 * loadDataWithBaseURL reports onPageFinished on the main looper, and createPrintDocumentAdapter answers a plain
 * adapter that writes the page's text (tags stripped, entities decoded, a line a block) as a plain A4 PDF
 * (PDFBox, Helvetica: characters it cannot show become '?').
 */
package webviewstub;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(WebView.class)
public class ShadowWebViewRenderer extends ShadowWebView
{
    private static final float MARGIN = 50, LEADING = 16;
    @RealObject private WebView mWebView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
    {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(mWebView, baseUrl));
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName)
    {
        final String text = Html.fromHtml(getLastLoadDataWithBaseURL().data.replaceAll("(?s)<head>.*</head>", ""),
                Html.FROM_HTML_MODE_COMPACT).toString();
        return new PrintDocumentAdapter()
        {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras)
            {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback)
            {
                try
                {
                    writePdf(text, destination);
                }
                catch (IOException e)
                {
                    callback.onWriteFailed(e.toString());
                    return;
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        };
    }

    /**
     * One line of text a line of the page, a new A4 page when one is full.
     */
    private static void writePdf(String text, ParcelFileDescriptor destination) throws IOException
    {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument document = new PDDocument())
        {
            PDPageContentStream stream = null;
            float y = 0;
            for (String line : text.split("\n"))
            {
                if (y < MARGIN)
                {
                    if (stream != null)
                    {
                        stream.endText();
                        stream.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    stream = new PDPageContentStream(document, page);
                    stream.beginText();
                    stream.setFont(font, 12);
                    stream.setLeading(LEADING);
                    y = PDRectangle.A4.getHeight() - MARGIN;
                    stream.newLineAtOffset(MARGIN, y);
                }
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < line.length(); i = line.offsetByCodePoints(i, 1))
                {
                    String character = new String(Character.toChars(line.codePointAt(i)));
                    try
                    {
                        font.encode(character);
                        shown.append(character);
                    }
                    catch (IllegalArgumentException e)
                    {
                        shown.append('?');
                    }
                }
                stream.showText(shown.toString());
                stream.newLine();
                y -= LEADING;
            }
            if (stream != null)
            {
                stream.endText();
                stream.close();
            }
            document.save(new FileOutputStream(destination.getFileDescriptor()));
        }
    }
}
