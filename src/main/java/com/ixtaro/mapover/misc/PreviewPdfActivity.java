/*
 * Shows a PDF whose path arrives in the "PDF_NAME" intent extra and lets the user turn one page of
 * it into a PNG image. PDFView renders and pages the document, and onPageChanged keeps pageNumber
 * in step with the visible page, which is the page later converted. Save starts ConvertPdfTask.
 * Its background step opens the file with Pdfium, renders the page to a bitmap sized to a target
 * pixel count, writes the PNG beside the PDF and deletes the PDF. The PNG path goes back to the
 * caller as a "FILENAME" extra with RESULT_OK, while cancel or a conversion error ends the
 * activity with RESULT_CANCELED.
 */
package com.ixtaro.mapover.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.ImageUtils;
import com.ixtaro.mapover.utils.UI;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class PreviewPdfActivity extends AppCompatActivity implements OnPageChangeListener
{
    /**
     * Tag for the log line written when a page is converted.
     */
    private final String LOG_TAG = PreviewPdfActivity.class.getSimpleName();

    private File pdfFile;
    /**
     * Zero-based index of the shown page, set by onPageChanged; it is both the page PDFView opens
     * on and the page convertPdfPageToImage renders.
     */
    private Integer pageNumber = 0;

    private Button btnSave;
    private Button btnCancel;
    private TextView lblPrompt;

    private PDFView pdfView;

    public PreviewPdfActivity()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_pdf);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Prepare and set UI objects
        pdfView = findViewById(R.id.pdfView);
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
        lblPrompt = findViewById(R.id.lblPrompt);

        // Retrieve the passed file
        Intent intent = getIntent();
        String pdfName = intent.getStringExtra("PDF_NAME");
        // The extra must hold a path: a missing extra gives null here, and new File(null) throws
        // NullPointerException, so callers must always set "PDF_NAME".
        pdfFile = new File(pdfName);

        // Display the PDF
        displayPdf();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_generic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only the help item is handled here; every other item falls through to the base class.
        switch (id)
        {
            case R.id.menu_help:
                // Started with no data, so WebViewActivity shows its help page.
                Intent myIntent = new Intent(this, WebViewActivity.class);
                startActivity(myIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void displayPdf()
    {
        // Registering this activity as the page listener is what keeps pageNumber and the title
        // current as the user scrolls.
        pdfView.fromFile(pdfFile)
                .defaultPage(pageNumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();

        // This plain name is replaced by the "name n / count" title once onPageChanged fires.
        setTitle(pdfFile.getName());
    }

    /**
     * Builds the output path by swapping the file's name in its absolute path for a PNG name. For
     * example, "Site Plan.PDF" gives "Site Plan.png" because the extension test ignores case, and
     * FileUtils.cleanFilename then processes that name. A name without a .pdf ending keeps its
     * whole trimmed name before cleaning, and the replace searches for the untrimmed original
     * name.
     */
    private String createPngFilename(File inputFile)
    {
        // Create the output filename
        // - change the extension from .pdf to .png
        String originalName = inputFile.getName();
        String inputFilename = originalName.trim();
        String fName = inputFilename;
        if (inputFilename.toLowerCase().endsWith(".pdf"))
            fName = inputFilename.substring(0, inputFilename.length() - 4).concat(".png");
        // And clean it
        fName = FileUtils.cleanFilename(fName);

        return inputFile.getAbsolutePath().replace(originalName, fName);
    }

    /**
     * Returns the factor that makes width × height match the import size, since scaling both sides
     * by sqrt(target / area) multiplies the area by target / area. For a 612 × 792 point page
     * (area 484,704) and a target of 4,000,000 pixels, the factor is about 2.873, which gives 1758
     * × 2275 after truncation.
     */
    private double calculateScale(int fromWidth, int fromHeight)
    {
        // Compute a scale factor that will result in the output image containing the required
        // target size of pixels - using the physical area of the page.
        double imageImportSize = ImageUtils.getImageImportSize(this);
        double templateSize = fromWidth * fromHeight;
        return Math.sqrt(imageImportSize / templateSize);
    }

    /**
     * Opens the file separately from PDFView, and returns 0 after showing an error message when
     * the file cannot be opened or read.
     */
    private int getPageCount()
    {
        int pageCt = 0;

        try {
            ParcelFileDescriptor pdfFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

            // Create a PdfiumCore
            PdfiumCore pdfiumCore = new PdfiumCore(this);

            try {
                // Open pdf page
                PdfDocument pdfDocument = pdfiumCore.newDocument(pdfFileDescriptor);

                // Get the page count
                pageCt = pdfiumCore.getPageCount(pdfDocument);

                // Close the PDF
                pdfiumCore.closeDocument(pdfDocument);
            }
            catch (IOException ex) {
                UI.displayErrorMessage(this, "Error converting PDF file.", ex);

            }
        }
        catch (FileNotFoundException ex) {
            UI.displayErrorMessage(this, "Error converting PDF file.", ex);

        }

        return pageCt;
    }

    /**
     * Runs on ConvertPdfTask's background thread; an IOException from opening or reading the file
     * passes to the caller, which stores it for onPostExecute.
     */
    private String convertPdfPageToImage() throws IOException
    {
        ParcelFileDescriptor pdfFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

        // Create a PdfiumCore
        PdfiumCore pdfiumCore = new PdfiumCore(this);

        // Open pdf page
        PdfDocument pdfDocument = pdfiumCore.newDocument(pdfFileDescriptor);
        // Pdfium needs the page opened before its size can be read or it can be rendered.
        pdfiumCore.openPage(pdfDocument, pageNumber);

        // Sizes come back in PDF points, not pixels, and are then scaled toward the import pixel
        // target.
        int width = pdfiumCore.getPageWidthPoint(pdfDocument, pageNumber);
        int height = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);

        double scaleSize = calculateScale(width, height);
        // The int cast truncates, so the bitmap area lands at or just under the target.
        width = (int) (width * scaleSize);
        height = (int) (height * scaleSize);
        Log.i(LOG_TAG, String.format("Converting PDF - name: %s, width: %d, height: %d, page: %d, scale: %f", pdfFile.getName(), width, height, pageNumber, scaleSize));

        // Convert to a bitmap
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Renders the whole page into the full bitmap, starting at its top-left corner.
        pdfiumCore.renderPageBitmap(pdfDocument, bmp, pageNumber, 0, 0, width, height);

        // Save the bitmap as a PNG file
        String destFile = createPngFilename(pdfFile);
        ImageUtils.saveBitmapToPngFile(this, bmp, destFile);

        // Close the PDF
        pdfiumCore.closeDocument(pdfDocument);

        // Delete the PDF file
        //noinspection ResultOfMethodCallIgnored
        pdfFile.delete();

        // Reached only after the PNG is saved, so the task gets a path or an exception, never null
        // from here.
        return destFile;
    }

    /**
     * A null path is treated as a cancel; a non-null path returns to the caller in the "FILENAME"
     * extra.
     */
    private void completeProcessing(String destFile)
    {
        Intent intent = new Intent();
        if (destFile != null) {
            intent.putExtra("FILENAME", destFile);
            setResult(Activity.RESULT_OK, intent);
        }
        else
            setResult(Activity.RESULT_CANCELED, intent);

        finish();
    }

    @Override
    public void onPageChanged(int page, int pageCount)
    {
        // PDFView pages are zero-based, so the page is stored as is and shown plus one, e.g. page
        // 0 of 12 reads "plan.pdf 1 / 12".
        pageNumber = page;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(String.format("%s %s / %s", pdfFile.getName(), page + 1, pageCount));
        }
    }

    private void convertPdf()
    {
        // Shown one-based to match the title.
        UI.displayToast(String.format(Locale.ROOT, "Saving Page %d of PDF.", pageNumber + 1));

        // The buttons are never re-enabled, because the success path and the error path both
        // finish the activity; this stops a second conversion or a Cancel tap while the task runs.
        btnSave.setEnabled(false);
        btnCancel.setEnabled(false);

        // Convert selected PDF page to an image
        ConvertPdfTask convertPdfTask = new ConvertPdfTask(this);
        convertPdfTask.execute();
    }

    // Asynchronous convert PDF page to an image handler
    private class ConvertPdfTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Context used to show the error dialog.
         */
        final Context context;
        /**
         * Set on the background thread and read in onPostExecute on the UI thread; a non-null
         * value means the conversion failed and destFile is null.
         */
        Exception e;

        public ConvertPdfTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String destFile = null;
            try {
                // Uses the activity's file and pageNumber as they are when the task runs.
                destFile = PreviewPdfActivity.this.convertPdfPageToImage();
            }
            catch(IOException ex) {
                e = ex;
            }

            return destFile;
        }

        @Override
        protected void onPostExecute(String destFile)
        {
            if (e == null) {
                PreviewPdfActivity.this.completeProcessing(destFile);
            }
            else {
                // The callback calls cancelPdfActivity, so a failure still ends the activity with
                // RESULT_CANCELED.
                UI.displayErrorMessage(context, "Error converting PDF file.", e, new UI.AlertDialogCallback<Boolean>()
                {
                    @Override
                    public void alertDialogCallback(Boolean param)
                    {
                        PreviewPdfActivity.this.cancelPdfActivity();
                    }
                });
            }
        }
    }

    public void btnSave_onClick(View view)
    {
        convertPdf();
    }

    /**
     * Shared by the Cancel button and the error path; the empty intent carries no extras.
     */
    private void cancelPdfActivity()
    {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    public void btnCancel_onClick(View view)
    {
        cancelPdfActivity();
    }
}
