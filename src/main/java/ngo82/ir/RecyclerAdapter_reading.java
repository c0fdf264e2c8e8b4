/*
 * Lists reading items, each row showing a cover image and a title in the medium typeface. When a
 * row is tapped, the PDF at the item's stored file path is opened through G.openpdf. The adapter
 * extends the raw RecyclerView.Adapter, so onBindViewHolder receives a plain ViewHolder and casts
 * it to ItemViewHolder. The layout is R.layout.reading.
 */
package ngo82.ir;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Because the adapter is not typed with its holder class, every bind has to cast the holder it is
 * given.
 */
public class RecyclerAdapter_reading extends RecyclerView.Adapter {
    private Context context;
    private Activity activity;
    private RecyclerView reading_list;
    private ArrayList<reading> arrayList;

    public RecyclerAdapter_reading(ArrayList<reading> arrayList, Context context, Activity activity, RecyclerView reading_list) {
        this.context=context;
        this.activity=activity;
        this.reading_list=reading_list;
        this.arrayList=arrayList;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reading, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

                // The cast holds because onCreateViewHolder only ever returns ItemViewHolder.
                final RecyclerAdapter_reading.ItemViewHolder itemHolder = (RecyclerAdapter_reading.ItemViewHolder) holder;
                final reading readingItem=arrayList.get(position);


        // The image is faded to zero first, then back to full opacity in either Picasso callback,
        // so a recycled row's old cover fades out before the new one shows.
        itemHolder.imageholder.animate().setDuration(400).alpha(0f).start();
        Picasso
                .with(G.context)
                .load(readingItem.featured_media)
                .into(itemHolder.imageholder, new Callback() {
                    @Override
                    public void onSuccess() {
                        itemHolder.imageholder.animate().setDuration(400).alpha(1.0f).start();
                    }
                    @Override
                    public void onError() {
                        itemHolder.imageholder.animate().setDuration(400).alpha(1.0f).start();
                    }
                });

                itemHolder.title.setText(G.Eng2FaForString(readingItem.title));
                itemHolder.title.setTypeface(G.tf_Medium);
                itemHolder.item_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here filename is used as a full path as it stands, unlike the downloaded list,
                // which resolves its name inside the Downloads directory.
                File file = new File(readingItem.filename);
                G.openpdf(activity,file,readingItem.title,readingItem.featured_media,readingItem.id,0);
            }
        });

            }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * item_layout is the tap target, and imageholder is the image view faded around each load.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        ConstraintLayout item_layout;
        ImageView imageholder;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            item_layout = itemView.findViewById(R.id.item_layout);
            imageholder = itemView.findViewById(R.id.imageholder);

        }
    }


}
