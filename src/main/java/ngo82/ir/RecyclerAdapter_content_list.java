/*
 * A RecyclerView adapter that lists the entries in G.contents_list between an empty header row at
 * position 0 and a "more" footer row at the last position. getItemCount adds two rows to the list
 * size, getItemViewType maps each position to one of three row types, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it. An item row reads its entry one index below
 * its position and opens either the video player or the detail screen when tapped. The footer
 * button increments G.contents_list_pagenum and starts connect_for_contents_list with the stored
 * activity, categories, recyclerView and row.
 */
package ngo82.ir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ngo82.ir.activity.activity_content_detail;
import ngo82.ir.activity.activity_video_player;
import ngo82.ir.connect.connect_for_contents_list;

public class RecyclerAdapter_content_list extends RecyclerView.Adapter {
    /**
     * These row type codes are returned by getItemViewType and tested in onCreateViewHolder to
     * pick a layout and holder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    Context context;
    Activity activity;
    private RecyclerView recyclerView;
    private Integer page;
    private RecyclerAdapter_content_list recyclerAdapter_content_list;
    private String categories;
    String row;

    public RecyclerAdapter_content_list(Context context, Activity activity, RecyclerView recyclerView, Integer page, RecyclerAdapter_content_list recyclerAdapter_content_list, String categories, String row) {
        this.context = context;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.page = page;
        this.recyclerAdapter_content_list = recyclerAdapter_content_list;
        this.categories = categories;
        this.row = row;
    }

    @Override
    public int getItemViewType(int position) {
        // The header check runs first. With an empty list the count is 2, so position 0 is the
        // header and position 1 (size + 1) is the footer.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        if (isPositionFooter(position))
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    private boolean isPositionFooter(int position) {
        // The footer takes the last position: with 10 entries the count is 12, and the footer is
        // at position 11.
        return position == G.contents_list.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // vh stays null for any viewType other than the three codes, but getItemViewType only
        // produces those three.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_list, parent, false);
            vh = new RecyclerAdapter_content_list.ItemViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.blank, parent, false);
            vh = new RecyclerAdapter_content_list.HeaderViewHolder(v);
        }
        else if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.more, parent, false);
            vh = new RecyclerAdapter_content_list.FooterViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecyclerAdapter_content_list.HeaderViewHolder) {
        }
        else if (holder instanceof RecyclerAdapter_content_list.ItemViewHolder) {
            // Positions are shifted by one because of the header, so position 1 reads index 0 and
            // position size reads the last entry.
            final Content_list content_list = G.contents_list.get(position - 1);
            RecyclerAdapter_content_list.ItemViewHolder itemViewHolder = (RecyclerAdapter_content_list.ItemViewHolder) holder;
            itemViewHolder.title.setText(G.Eng2FaForString(content_list.title));
            itemViewHolder.title.setTypeface(G.tf);
            // Picasso loads the featured_media address at 150 by 100 pixels, and noFade turns off
            // its own fade so only the callback's alpha animation fades the image in.
            Picasso.with(G.context)
                    .load(content_list.featured_media)
                    .noFade()
                    .resize(150, 100)
                    .into(itemViewHolder.featured_media,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    // This is the holder captured at bind time, so if the view
                                    // has since been recycled the fade runs on whatever item it
                                    // now shows. On both success and error the image is faded to
                                    // full opacity, so a failed load still leaves the view visible.
                                    itemViewHolder.featured_media.animate().setDuration(400).alpha(1).start();
                                }

                                @Override
                                public void onError() {
                                    itemViewHolder.featured_media.animate().setDuration(400).alpha(1).start();
                                }
                            });

            // The listener is replaced on every bind, so a recycled row always acts on the entry
            // captured in this call.
            itemViewHolder.content_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Items whose title contains the word "film" open in the video player
                    if(content_list.title.contains("فیلم")){
                        Intent in = new Intent(activity,activity_video_player.class);
                        in.putExtra("video_link",content_list.video_link);
                        activity.startActivity(in);
                    }else{
                        Intent in = new Intent(activity,activity_content_detail.class);
                        in.putExtra("id",content_list.id);
                        activity.startActivity(in);
                    }
                }
            });
            // author_name is the view with id price; it always shows the ngo string resource,
            // whatever the entry is.
            itemViewHolder.author_name.setText(R.string.ngo);
            itemViewHolder.author_name.setTypeface(G.tf_Light);
            // The modified value is turned into a date string by a new PersianCalendar on each
            // bind, then passed through G.Eng2FaForString.
            PersianCalendar persianCalendar = new PersianCalendar();
            itemViewHolder.modified.setText(G.Eng2FaForString(persianCalendar.getDate(content_list.modified)));
            itemViewHolder.modified.setTypeface(G.tf_Light);
        }
        else if (holder instanceof RecyclerAdapter_content_list.FooterViewHolder) {
            RecyclerAdapter_content_list.FooterViewHolder footerViewHolder = (RecyclerAdapter_content_list.FooterViewHolder) holder;
            footerViewHolder.load.setTypeface(G.tf);
            // The button shows only when the size is a positive multiple of 10: with 20 entries it
            // shows, with 23 it is hidden, and with 0 it is hidden even though 0 % 10 is 0.
            if (G.contents_list.size() % 10 == 0 && G.contents_list.size() > 0) {
                footerViewHolder.load.setVisibility(View.VISIBLE);
                footerViewHolder.load.setText("ادامه");
                footerViewHolder.load.setTypeface(G.tf);
            } else {
                footerViewHolder.load.setVisibility(View.GONE);
            }
            // The listener is attached even when the button is GONE, but a GONE view cannot be
            // tapped.
            footerViewHolder.load.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity is checked before the page counter changes, so an offline tap
                    // leaves G.contents_list_pagenum as it was and only shows the toast.
                    if(myHttpManager.isOnline(G.context)){
                        G.contents_list_pagenum++;
                        // The request object is not kept; it receives the stored categories,
                        // recyclerView and row, with null and true as its other arguments.
                        new connect_for_contents_list(activity, categories, null, recyclerView, true , row);
                    }else{
                        new CustomToast(activity.getString(R.string.please_connect));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the header and the footer, so the count is never below 2.
        return G.contents_list.size() + 2;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Any animation left on the row's root view is cleared when the row leaves the window.
        holder.itemView.clearAnimation();
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * The header uses the blank layout and has nothing to bind.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public Button load;
        public FooterViewHolder(View itemView) {
            super(itemView);
            // load is the button in the more layout; onBindViewHolder sets its visibility, text
            // and click action.
            load = itemView.findViewById(R.id.load);
        }
    }

    /**
     * The child views are looked up once when a content_list layout is inflated and are reused on
     * each rebind.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView featured_media;
        ConstraintLayout content_layout;
        TextView author_name;
        TextView modified;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            featured_media = itemView.findViewById(R.id.featured_media);
            content_layout = itemView.findViewById(R.id.content_layout);
            author_name = itemView.findViewById(R.id.price);
            // modified is the view with id data and receives the converted date text.
            modified = itemView.findViewById(R.id.data);
        }
    }
}
