/*
 * Shows Contents_page items as plain text rows from R.layout.news, with no image and no animation.
 * A tap on any row starts the content detail screen with the item's id. The list is kept by
 * reference, as in the other adapters, so the caller owns changes to it and must notify the
 * adapter.
 */
package ngo82.ir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ngo82.ir.activity.activity_content_detail;

public class RecyclerAdapter_news_article extends RecyclerView.Adapter<RecyclerAdapter_news_article.ItemsViewHolder> {
    public ArrayList<Contents_page> arrayList ;
    Context context;
    Activity activity;

    public RecyclerAdapter_news_article(ArrayList<Contents_page> arrayList, Context context,Activity activity) {
        this.arrayList = arrayList;
        this.context = context;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerAdapter_news_article.ItemsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news, parent, false);
        return new RecyclerAdapter_news_article.ItemsViewHolder(view);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(@NonNull RecyclerAdapter_news_article.ItemsViewHolder holder, final int position) {

        final Contents_page content = arrayList.get(position);
        // G.Eng2FaForString is applied before display, and the shared typeface G.tf is set on
        // every bind because recycled rows may have come from elsewhere.
        holder.title.setText(G.Eng2FaForString(content.title));
        holder.title.setTypeface(G.tf);

        // Unlike the contents page adapter, there is no title check here: every row goes to
        // activity_content_detail.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent(activity, activity_content_detail.class);
                    // The detail screen receives only the id under the key "id", so it must load
                    // the rest of the item itself.
                    intent.putExtra("id", content.id);
                    activity.startActivity(intent);

            }
        });

    }
    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ItemsViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ConstraintLayout item;

        public ItemsViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            item = itemView.findViewById(R.id.item);

        }
    }

}
