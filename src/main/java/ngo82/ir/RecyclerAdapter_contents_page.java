/*
 * Binds a list of Contents_page items to rows inflated from R.layout.content, each row showing a
 * Persian-digit title, a thumbnail fetched with Picasso, and a slide-in animation. RecyclerView
 * calls onCreateViewHolder to build a row and then onBindViewHolder to fill it for a position. A
 * tap on a row opens either the video player or the content detail screen, chosen by the item's
 * title. The list is held by reference in a public field, so code that changes it must also notify
 * the adapter.
 */
package ngo82.ir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ngo82.ir.activity.activity_content_detail;
import ngo82.ir.activity.activity_video_player;

public class RecyclerAdapter_contents_page extends RecyclerView.Adapter<RecyclerAdapter_contents_page.ItemsViewHolder> {
    public ArrayList<Contents_page> arrayList ;
    Context context;
    Activity activity;

    public RecyclerAdapter_contents_page(ArrayList<Contents_page> arrayList, Context context,Activity activity) {
        this.arrayList = arrayList;
        this.context = context;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerAdapter_contents_page.ItemsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself, while parent
        // still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content, parent, false);
        return new RecyclerAdapter_contents_page.ItemsViewHolder(view);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(@NonNull RecyclerAdapter_contents_page.ItemsViewHolder holder, final int position) {
        // lastPosition is a fresh local set to -1 on every bind, so for any position of 0 or more
        // the test holds (for example 3 > -1) and left_from_right is loaded.
        Integer lastPosition = -1;
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.left_from_right: R.anim.right_from_left);
        holder.itemView.startAnimation(animation);
        lastPosition = position;

        final Contents_page content = arrayList.get(position);
        holder.title.setText(G.Eng2FaForString(content.title));
                holder.title.setTypeface(G.tf);

        // Sizes are given in dp and turned into pixels, so the thumbnail is 100 by 75 dp; at
        // density 2.0 that is 200 by 150 pixels, and at 1.5 it is 150 by 113 after rounding.
        float density = context.getResources().getDisplayMetrics().density;
        Picasso
                .with(G.context)
                .load(content.featured_media)
                .noFade()
                .resize(Math.round(100 * density), Math.round(75 * density))
                .into(holder.featured_media, new com.squareup.picasso.Callback() {
                    // Both outcomes animate the image to full opacity over 400 ms, so a failed
                    // load still leaves the view visible.
                    @Override
                    public void onSuccess() {
                        holder.featured_media.animate().setDuration(400).alpha(1.0f).start();
                    }
                    @Override
                    public void onError() {
                        holder.featured_media.animate().setDuration(400).alpha(1.0f).start();
                    }
                });

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branch depends only on whether the title contains this word: those items
                // send their video_link to the player, and all others send their id to the detail
                // screen.
                if(content.title.contains("فیلم")){
                    Intent intent=new Intent(activity,activity_video_player.class);
                    intent.putExtra("video_link",content.video_link);
                    activity.startActivity(intent);
                }else {
                    Intent intent = new Intent(activity, activity_content_detail.class);
                    intent.putExtra("id", content.id);
                    activity.startActivity(intent);
                }
            }
        });

    }
    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerAdapter_contents_page.ItemsViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // A row can be detached while its slide animation is still running; clearing it stops a
        // recycled view from carrying that animation to its next position.
        holder.itemView.clearAnimation();
    }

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
