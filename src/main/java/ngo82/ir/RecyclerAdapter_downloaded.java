/*
 * Lists items of type Downloaded, each row showing a Persian-digit title and a Picasso-loaded
 * thumbnail. When a row is tapped, the PDF is opened through G.openpdf. Its file is found in the
 * public Downloads directory, named from the item's download link. The layout is
 * R.layout.downloaded.
 */
package ngo82.ir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class RecyclerAdapter_downloaded extends RecyclerView.Adapter<RecyclerAdapter_downloaded.ItemsViewHolder> {
    public ArrayList<Downloaded> arrayList ;
    Context context;
    Activity activity;

    public RecyclerAdapter_downloaded(ArrayList<Downloaded> arrayList, Context context,Activity activity) {
        this.arrayList = arrayList;
        this.context = context;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerAdapter_downloaded.ItemsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded, parent, false);
        return new RecyclerAdapter_downloaded.ItemsViewHolder(view);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(@NonNull RecyclerAdapter_downloaded.ItemsViewHolder holder, final int position) {

        final Downloaded downloaded = arrayList.get(position);
        holder.title.setText(G.Eng2FaForString(downloaded.name));
        holder.title.setTypeface(G.tf);

        // This load has no resize, so Picasso decodes the image to fit the target view instead of
        // a fixed pixel size.
        Picasso
                .with(G.context)
                .load(downloaded.featured_media)
                .noFade()
                .into(holder.featured_media, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // Success and error take the same path, so the thumbnail ends at full
                        // opacity either way.
                        holder.featured_media.animate().setDuration(400).alpha(1.0f).start();
                    }
                    @Override
                    public void onError() {
                        holder.featured_media.animate().setDuration(400).alpha(1.0f).start();
                    }
                });
        // The path is built when the row is bound, not when it is tapped: the file name comes from
        // G.getFileName of the download link, inside the public Downloads directory, and the
        // listener captures this File.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), G.getFileName(downloaded.download_link));
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Along with the file, the item's name, image link and id are passed, so the
                // viewer gets the same data the row shows.
                G.openpdf(activity,file,downloaded.name,downloaded.featured_media,downloaded.id,0);
                }
        });

    }
    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Holds the three views looked up once per inflated row, so binding does not search the layout
     * again.
     */
    public class ItemsViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView featured_media;
        public ConstraintLayout item;

        public ItemsViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            featured_media = itemView.findViewById(R.id.featured_media);
            item = itemView.findViewById(R.id.item);

        }
    }

}
