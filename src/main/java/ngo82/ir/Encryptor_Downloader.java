/*
 * Downloads one file over HTTP into a documents subfolder while a dialog shows progress, then lets
 * the user open it and records it in the downloaded table. The constructor builds the dialog and a
 * worker thread, then either asks for storage permission or shows the dialog and starts the
 * thread. The worker copies the stream in 8 KB chunks and posts each progress update, and the
 * final open and saved setup, through a Handler to the thread that built the object.
 */
package ngo82.ir;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Encryptor_Downloader {
    public String address;
    public Activity activity;
    private Handler handler;
    public  Integer id;

    public Encryptor_Downloader(String downloadlink, Activity act, String filename, String featured, String title, Integer productid) {
        id = productid;

        address = downloadlink;
        activity = act;

        // Bound to the constructing thread's Looper, so the constructor must run on a thread that
        // has one, normally the main thread; every view change from the worker goes through it.
        handler = new Handler();

        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_downloader);
        ProgressBar bar = dialog.findViewById(R.id.progressBar2);
        TextView open = dialog.findViewById(R.id.open);
        TextView saved = dialog.findViewById(R.id.saved);
        TextView downloading = dialog.findViewById(R.id.downloading);
        ImageView dismiss = dialog.findViewById(R.id.dismiss);


        open.setTypeface(G.tf);
        saved.setTypeface(G.tf);
        downloading.setTypeface(G.tf);


        dismiss.setOnClickListener(view -> dialog.dismiss());
        // Built now but started only in the else branch below, so without permission no request is
        // made and the progress dialog is never shown.
        Thread thread = new Thread(() -> {
            try {
                URL url = new URL(downloadlink);
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestMethod("GET");
                // Identity encoding keeps the body uncompressed, so the counted bytes line up with
                // the content length used for progress.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setDoOutput(false);
                connection.connect();

                // This is -1 when the server sends no length. The progress then comes out negative
                // and never reaches 100, so open and saved are shown once the copy ends.
                int totalLength = connection.getContentLength();

                // Any status other than 200 goes to the toast branch and leaves the dialog open
                // with no progress.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File folder =
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "hamkelasi/files/");
                    // The boolean result is not checked; if the folder cannot be made, the
                    // FileOutputStream below throws an IOException.
                    folder.mkdirs();
                    File noMediaFile =
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "hamkelasi/files/.nomedia");
                    // The empty .nomedia file keeps media scanners from indexing this folder;
                    // createNewFile does nothing if it already exists.
                    noMediaFile.createNewFile();
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "hamkelasi/files/" + filename);
                    // An existing file with the same name is overwritten.
                    FileOutputStream output = new FileOutputStream(file);
                    InputStream input = connection.getInputStream();
                    byte[] buffer = new byte[1024 * 8];
                    int length;
                    int downloadedLength = 0;
                    while ((length = input.read(buffer)) > 0) {


                        output.write(buffer, 0, length);
                        downloadedLength += length;
                        // Copied into an effectively final local because the lambda cannot capture
                        // the changing downloadedLength.
                        int download = downloadedLength;
                        handler.post(() -> {
                            // Example: 4096 of 8192 bytes gives 0.5 * 100 = 50; the float cast
                            // keeps the division from truncating to 0 before the multiply.
                            int progress = (int) (((float) download / totalLength) * 100);
                            if (progress == 100) {
                                open.setVisibility(View.VISIBLE);
                                saved.setVisibility(View.VISIBLE);
                            }
                            bar.setProgress(progress);
                        });

                    }
                    // Posted after every progress update, so it runs after them on the handler's
                    // queue; the open action and the row are set up only once the whole body has
                    // been written.
                    handler.post(() -> {
                        open.setVisibility(View.VISIBLE);
                        saved.setVisibility(View.VISIBLE);
                        open.setOnClickListener(view -> {
                            G.openpdf(act, file, title,featured,productid, 0);
                        });
                        ContentValues db_values = new ContentValues();
                        db_values.put("title",title);
                        db_values.put("featured_media",featured);
                        db_values.put("product_id", productid);
                        db_values.put("download_link", downloadlink);
                        // With no open database the file is still saved but leaves no record.
                        if (G.database!=null){
                            G.database.insert("downloaded", null, db_values);
                        }
                    });

                    // The streams are closed only on this success path; an IOException leaves them
                    // open, closes the dialog and tells the user.
                    output.close();
                    input.close();

                } else {
                    // Called from the worker thread; CustomToast itself posts the toast to the
                    // main looper.
                    new CustomToast(act.getString(R.string.error_in_connecting));

                }
            } catch (MalformedURLException e) {
                // A malformed link is only logged: the dialog stays open and no toast appears.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(dialog::dismiss);
                new CustomToast(act.getString(R.string.error_in_connecting));
            }
        });
        if (ContextCompat.checkSelfPermission(G.context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final Dialog permission_dialog = new Dialog(act);
            permission_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            permission_dialog.setContentView(R.layout.dontpermissiondialog);
            TextView msg = permission_dialog.findViewById(R.id.msg);
            msg.setTypeface(G.tf_Medium);
            TextView back = permission_dialog.findViewById(R.id.back);
            back.setTypeface(G.tf_bold);
            back.setOnClickListener(view -> permission_dialog.dismiss());
            TextView requestPermission = permission_dialog.findViewById(R.id.requsetpermission);
            requestPermission.setTypeface(G.tf_bold);
            requestPermission.setOnClickListener(view -> {
                permission_dialog.dismiss();
                // The grant result goes to the activity's permission callback with this request
                // code; nothing here starts the download afterwards, so the caller must build a
                // new instance.
                ActivityCompat.requestPermissions(act,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
            });
            permission_dialog.show();
        } else {
            dialog.show();
            thread.start();
        }


    }
}
