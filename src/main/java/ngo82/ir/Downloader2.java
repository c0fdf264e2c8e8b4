/*
 * Starts a system-managed download of one file into the public Downloads folder and records it in
 * the downloaded table, or, when storage write permission is missing, shows a dialog that can
 * request it. All the work happens in the constructor, so creating the object is the action; the
 * fields only keep the link, activity and product id.
 */
package ngo82.ir;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Context.DOWNLOAD_SERVICE;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Downloader2 {
    public String address;
    public Activity activity;
    public Integer id;

    public Downloader2(String downloadlink, Activity act, String filename, String featured, String title, Integer product_id) {
        id = product_id;
        address = downloadlink;
        activity = act;
        if (ContextCompat.checkSelfPermission(G.context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final Dialog dialog = new Dialog(act);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dontpermissiondialog);
            TextView msg = dialog.findViewById(R.id.msg);
            msg.setTypeface(G.tf_Medium);
            TextView back = dialog.findViewById(R.id.back);
            back.setTypeface(G.tf_bold);
            back.setOnClickListener(view -> dialog.dismiss());
            TextView requestPermission = dialog.findViewById(R.id.requsetpermission);
            requestPermission.setTypeface(G.tf_bold);
            requestPermission.setOnClickListener(view -> {
                dialog.dismiss();
                // The grant arrives at the activity's permission callback with this request code;
                // nothing here starts the download afterwards, so the caller must build a new
                // instance.
                ActivityCompat.requestPermissions(act,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
            });
            dialog.show();
        } else {
            DownloadManager mDownloadManager = (DownloadManager) act.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(downloadlink));
            // Both Wi-Fi and mobile data are allowed, so the download is not held back waiting for
            // Wi-Fi.
            mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            mRequest.setTitle("هم کلاسی");
            mRequest.allowScanningByMediaScanner();
            // The notification stays up after completion.
            mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            mRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, G.getFileName(filename));
            new CustomToast(act.getString(R.string.downloading));
            // enqueue returns at once and the transfer runs in the system service, so the toast
            // and the row below come before the actual download.
            mDownloadManager.enqueue(mRequest);



            ContentValues db_values = new ContentValues();
            db_values.put("title",title);
            db_values.put("featured_media",featured);
            db_values.put("product_id", product_id);
            db_values.put("download_link", downloadlink);
            if (G.database!=null){
                // The row is written at enqueue time, so it exists even if the download later
                // fails; with no database nothing is recorded.
                G.database.insert("downloaded", null, db_values);
            }


        }
    }
}
