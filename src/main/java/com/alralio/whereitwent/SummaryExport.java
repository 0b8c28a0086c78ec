/*
 * Lets the user export the current month's category summary as a CSV file or as an HTML email
 * attachment, picked from a three-button dialog. The CSV text is built first and held in a static
 * field while the system save picker is open. It is written out only when the host activity passes
 * its result to onActivityResult. The email path writes an HTML file to app storage and shares it
 * through a FileProvider URI.
 */
package com.alralio.whereitwent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Email or file, chosen in a small dialog that names the period being
 * exported. The current period is used for the filename, subject and
 * heading.
 */
public final class SummaryExport {

    private SummaryExport() {}

    /**
     * The host activity must send every result with this request code to onActivityResult, or the
     * held CSV is never written.
     */
    public static final int REQ_SAVE_CSV = 3101;
    /**
     * Holds the CSV from the moment the picker opens until its result arrives, because the picker
     * returns only a target URI.
     */
    private static String pendingCsv;

    public static void show(Activity activity, CategorySummary summary) {
        String ym = CategorySummary.currentYm();
        new AlertDialog.Builder(activity)
                .setTitle("Export Category Summary")
                .setMessage(summary.displayLabel(ym) + "\n" + summary.statusLabel(ym)
                        + "\n\nChoose export method:")
                .setPositiveButton("Storage (CSV)", (d, w) -> saveCsv(activity, summary))
                .setNegativeButton("Email (HTML)", (d, w) -> email(activity, summary))
                .setNeutralButton("Cancel", null)
                .show();
    }

    /** Holds the CSV and asks the user where to save it. */
    private static void saveCsv(Activity a, CategorySummary s) {
        pendingCsv = s.toCsv(CategorySummary.currentYm());
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/csv");
        i.putExtra(Intent.EXTRA_TITLE, "Summary_" + s.fileTag() + ".csv");
        a.startActivityForResult(i, REQ_SAVE_CSV);
    }

    /** @return true if the result was this export's. */
    public static boolean onActivityResult(Activity a, int req, int result, Intent data) {
        if (req != REQ_SAVE_CSV) return false;
        // Cleared before the result is checked, so a cancelled picker also drops the text and a
        // later result cannot reuse it.
        String csv = pendingCsv; pendingCsv = null;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Null here means no CSV was held when the result came back, so there is nothing to
            // write.
            if (csv == null) {
                Toast.makeText(a, "Export failed: please try again", Toast.LENGTH_LONG).show();
                return true;
            }
            try (OutputStream os = a.getContentResolver().openOutputStream(data.getData())) {
                // If the resolver gives no stream, nothing is written and no message is shown.
                if (os != null) {
                    os.write(csv.getBytes(StandardCharsets.UTF_8));
                    Toast.makeText(a, "Summary exported successfully", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(a, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Returns true for every result with this request code, cancelled ones included, so the
        // caller can stop dispatching.
        return true;
    }

    private static void email(Activity a, CategorySummary s) {
        // Any failure here, from writing the file or from the provider lookup, becomes the same
        // failure toast.
        try {
            // The name depends only on fileTag, so exporting the same period again overwrites the
            // earlier file.
            File f = new File(a.getExternalFilesDir(null),
                    "Summary_" + s.fileTag() + ".html");
            try (FileWriter w = new FileWriter(f)) {
                w.write(s.toHtml(AppPrefs.getCurrencySymbol(a), CategorySummary.currentYm()));
            }
            // The authority must match a FileProvider registered under the package name plus
            // ".fileprovider", or this call throws.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/html");
            send.putExtra(Intent.EXTRA_SUBJECT, "Where It Went – Category Summary "
                    + s.displayLabel(CategorySummary.currentYm()));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this flag, the app that receives the share could not read the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(send, "Send email..."));
        } catch (Exception e) {
            Toast.makeText(a, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
