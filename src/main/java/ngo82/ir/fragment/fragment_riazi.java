/*
 * Builds a screen of three horizontal lists, labelled tashrihi, testi and film, and fills each one
 * for the grade stored under the key "grade" in G.grade. onCreateView inflates the layout, binds
 * the views to fields, sets fonts and configures the three RecyclerViews. For each section it then
 * constructs a connect_for_contents_page with a category id chosen by grade, a row code ("5", "7"
 * or "8") and that section's progress bar, list, title and "more" container. Each "more" container
 * opens activity_contents_list with the category id read from the same keys and defaults and the
 * same row code, so the list screen matches the inline section.
 */
package ngo82.ir.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.activity.activity_contents_list;
import ngo82.ir.connect.connect_for_contents_page;
import ngo82.ir.myHttpManager;

/**
 * All behaviour is in onCreateView and the three click lambdas it registers; beyond the view
 * references below the fragment keeps no state of its own.
 */
public class fragment_riazi extends Fragment {

    /**
     * Section titles and their "more" labels; each gets a typeface in onCreateView, and
     * more_tashrihi_txt is the only one given G.tf_UltraLight rather than G.tf.
     */
    TextView tashrihi_txt,testi_txt,film_txt,more_testi_txt,more_tashrihi_txt,more_film_txt;
    /**
     * Each horizontal list is handed, together with its progress bar, title and more container, to
     * the connect_for_contents_page built for its section.
     */
    RecyclerView tashrihi_list,testi_list,film_list;
    /**
     * Each tappable container is passed to its section's loader and is wired below to open
     * activity_contents_list with that section's category and row code.
     */
    ConstraintLayout more_tashrihi,more_testi,more_film;
    /**
     * There is one progress bar per section, passed to that section's loader; the code in this
     * fragment never shows or hides them itself.
     */
    ProgressBar progressbar_tashrihi,progressbar_testi,progressbar_film;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing container still lets the root's layout params be resolved.
        View root = inflater.inflate(R.layout.fragment_riazi, container, false);

        // Every id looked up here must exist in R.layout.fragment_riazi: the text views, lists and
        // more containers are dereferenced below through setTypeface, setLayoutManager and
        // setOnClickListener, so a missing id ends in a NullPointerException.
        more_tashrihi=root.findViewById(R.id.more_tashrihi);
        more_testi=root.findViewById(R.id.more_testi);
        more_film=root.findViewById(R.id.more_film);

        tashrihi_txt=root.findViewById(R.id.tashrihi_txt);
        tashrihi_txt.setTypeface(G.tf);

        film_txt=root.findViewById(R.id.film_txt);
        film_txt.setTypeface(G.tf);

        testi_txt=root.findViewById(R.id.testi_txt);
        testi_txt.setTypeface(G.tf);

        more_testi_txt=root.findViewById(R.id.more_testi_txt);
        more_testi_txt.setTypeface(G.tf);

        more_film_txt=root.findViewById(R.id.more_film_txt);
        more_film_txt.setTypeface(G.tf);

        // Unlike the other five labels, which use G.tf, this label is given G.tf_UltraLight.
        more_tashrihi_txt=root.findViewById(R.id.more_tashrihi_txt);
        more_tashrihi_txt.setTypeface(G.tf_UltraLight);

        // These lists are configured identically below, and each must get its layout manager
        // before any loader is constructed with it.
        tashrihi_list=root.findViewById(R.id.tashrihi_list);
        testi_list=root.findViewById(R.id.testi_list);
        film_list=root.findViewById(R.id.film_list);

        progressbar_tashrihi=root.findViewById(R.id.progressbar_tashrihi);
        progressbar_testi=root.findViewById(R.id.progressbar_testi);
        progressbar_film=root.findViewById(R.id.progressbar_film);

        // Each list needs its own LinearLayoutManager, because a RecyclerView rejects a layout
        // manager that is already attached to another one, so the three lists cannot share an
        // instance.
        LinearLayoutManager tashrihi_layoutManager = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, false);
        // With reverseLayout on a horizontal manager, adapter position 0 is placed at the right
        // edge and later items extend leftwards, so each list starts from the right-hand side.
        tashrihi_layoutManager.setReverseLayout(true);
        tashrihi_list.setLayoutManager(tashrihi_layoutManager);
        tashrihi_list.setNestedScrollingEnabled(true);
        // The item view cache keeps up to this many scrolled-off item views bound instead of
        // returning them to the shared recycled pool; all three lists get the same value.
        tashrihi_list.setItemViewCacheSize(10000000);

        // testi_list gets the same setup as tashrihi_list: horizontal, reversed, nested scrolling
        // on and the same cache size.
        LinearLayoutManager testi_layoutManager = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, false);
        testi_layoutManager.setReverseLayout(true);
        testi_list.setLayoutManager(testi_layoutManager);
        testi_list.setNestedScrollingEnabled(true);
        testi_list.setItemViewCacheSize(10000000);

        LinearLayoutManager film_layoutManager = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, false);
        film_layoutManager.setReverseLayout(true);
        film_list.setLayoutManager(film_layoutManager);
        film_list.setNestedScrollingEnabled(true);
        film_list.setItemViewCacheSize(10000000);

        // The four grade checks of a section act as a switch, since the stored value can equal at
        // most one of "9", "8", "7" and "6". For any other value no connect_for_contents_page is
        // constructed for that section.
        if (G.grade.getString("grade","").equals("9")){
            // isOnline is called inside each of the twelve grade blocks, but at most one block per
            // section runs, so it is queried at most three times per onCreateView and each section
            // may see a different result.
            if (myHttpManager.isOnline(G.context)){
                // The instance is created only for what its constructor does with the passed
                // views. The boolean is the result of myHttpManager.isOnline, so the online and
                // offline branches differ only in that flag.
                new connect_for_contents_page(
                        getActivity(),
                        G.nohom5.getString("nohom5","3942"),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        true,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }else {
                // The offline branch passes exactly the same arguments except the flag, which is
                // false here.
                new connect_for_contents_page(
                        getActivity(),
                        G.nohom5.getString("nohom5","3942"),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        false,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }
        }
        // For grade "8" the tashrihi category comes from hashtom5; the row code "5" and the target
        // views stay the same, and only the category id changes with the grade.
        if (G.grade.getString("grade","").equals("8")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.hashtom5.getString("hashtom5","7732"),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        true,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.hashtom5.getString("hashtom5","7732"),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        false,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }
        }
        // Grade "7" reads haftom5; in all twelve lookups the preference key matches the field
        // name, here "haftom5" on haftom5.
        if (G.grade.getString("grade","").equals("7")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.haftom5.getString("haftom5","7696"),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        true,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.haftom5.getString("haftom5","7696"),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        false,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }
        }
        // Grade "6" reads sheshom5 under the key "sheshom5"; the rest of the call is the same as
        // in the other three tashrihi blocks.
        if (G.grade.getString("grade","").equals("6")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.sheshom5.getString("sheshom5",""),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        true,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.sheshom5.getString("sheshom5",""),
                        "1",
                        progressbar_tashrihi,
                        tashrihi_list,
                        false,
                        "5",
                        tashrihi_txt,
                        more_tashrihi
                );
            }
        }
        // In the testi section the same four-way grade split uses the nohom7, hashtom7, haftom7
        // and sheshom7 keys with row code "7", and targets progressbar_testi, testi_list,
        // testi_txt and more_testi.
        if (G.grade.getString("grade","").equals("9")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.nohom7.getString("nohom7","8979"),
                        "1",
                        progressbar_testi,
                        testi_list,
                        true,
                        "7",
                        testi_txt,
                        more_testi
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.nohom7.getString("nohom7","8979"),
                        "1",
                        progressbar_testi,
                        testi_list,
                        false,
                        "7",
                        testi_txt,
                        more_testi
                );
            }
        }
        // Grade "8" in the testi section reads hashtom7; only the category source differs from the
        // grade "9" block above.
        if (G.grade.getString("grade","").equals("8")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.hashtom7.getString("hashtom7","9003"),
                        "1",
                        progressbar_testi,
                        testi_list,
                        true,
                        "7",
                        testi_txt,
                        more_testi
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.hashtom7.getString("hashtom7","9003"),
                        "1",
                        progressbar_testi,
                        testi_list,
                        false,
                        "7",
                        testi_txt,
                        more_testi
                );
            }
        }
        // Grade "7" in the testi section reads haftom7, with the same row code "7" and target
        // views.
        if (G.grade.getString("grade","").equals("7")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.haftom7.getString("haftom7","9004"),
                        "1",
                        progressbar_testi,
                        testi_list,
                        true,
                        "7",
                        testi_txt,
                        more_testi
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.haftom7.getString("haftom7","9004"),
                        "1",
                        progressbar_testi,
                        testi_list,
                        false,
                        "7",
                        testi_txt,
                        more_testi
                );
            }
        }
        // Grade "6" in the testi section reads sheshom7 and completes the four-way split for row
        // "7".
        if (G.grade.getString("grade","").equals("6")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.sheshom7.getString("sheshom7",""),
                        "1",
                        progressbar_testi,
                        testi_list,
                        true,
                        "7",
                        testi_txt,
                        more_testi
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.sheshom7.getString("sheshom7",""),
                        "1",
                        progressbar_testi,
                        testi_list,
                        false,
                        "7",
                        testi_txt,
                        more_testi
                );
            }
        }
        // In the film section the same split uses the *8 keys with row code "8", and targets
        // progressbar_film, film_list, film_txt and more_film.
        if (G.grade.getString("grade","").equals("9")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.nohom8.getString("nohom8","9064"),
                        "1",
                        progressbar_film,
                        film_list,
                        true,
                        "8",
                        film_txt,
                        more_film
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.nohom8.getString("nohom8","9064"),
                        "1",
                        progressbar_film,
                        film_list,
                        false,
                        "8",
                        film_txt,
                        more_film
                );
            }
        }
        // Grade "8" in the film section reads hashtom8; the views and row code stay the same as in
        // the other film blocks.
        if (G.grade.getString("grade","").equals("8")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.hashtom8.getString("hashtom8","9065"),
                        "1",
                        progressbar_film,
                        film_list,
                        true,
                        "8",
                        film_txt,
                        more_film
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.hashtom8.getString("hashtom8","9065"),
                        "1",
                        progressbar_film,
                        film_list,
                        false,
                        "8",
                        film_txt,
                        more_film
                );
            }
        }
        // Grade "7" in the film section reads haftom8.
        if (G.grade.getString("grade","").equals("7")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.haftom8.getString("haftom8","9066"),
                        "1",
                        progressbar_film,
                        film_list,
                        true,
                        "8",
                        film_txt,
                        more_film
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.haftom8.getString("haftom8","9066"),
                        "1",
                        progressbar_film,
                        film_list,
                        false,
                        "8",
                        film_txt,
                        more_film
                );
            }
        }
        // Grade "6" in the film section reads sheshom8; this is the last loader built, after which
        // only click listeners remain to be set.
        if (G.grade.getString("grade","").equals("6")){
            if (myHttpManager.isOnline(G.context)){
                new connect_for_contents_page(
                        getActivity(),
                        G.sheshom8.getString("sheshom8",""),
                        "1",
                        progressbar_film,
                        film_list,
                        true,
                        "8",
                        film_txt,
                        more_film
                );
            }else {
                new connect_for_contents_page(
                        getActivity(),
                        G.sheshom8.getString("sheshom8",""),
                        "1",
                        progressbar_film,
                        film_list,
                        false,
                        "8",
                        film_txt,
                        more_film
                );
            }
        }




        // The category id is read again at click time from the same keys and defaults used for the
        // tashrihi loader. If the stored grade changes after the view is created, the button leads
        // to the new grade's category while the inline list still shows the old one.
        more_tashrihi.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(),activity_contents_list.class);
            // If no grade matches, the intent is started without a "categories" extra, though
            // "title" and "row" are still added.
            if (G.grade.getString("grade","").equals("9")){
                intent.putExtra("categories",G.nohom5.getString("nohom5","3942"));
            }
            if (G.grade.getString("grade","").equals("8")){
                intent.putExtra("categories",G.hashtom5.getString("hashtom5","7732"));
            }
            if (G.grade.getString("grade","").equals("7")){
                intent.putExtra("categories",G.haftom5.getString("haftom5","7696"));
            }
            if (G.grade.getString("grade","").equals("6")){
                intent.putExtra("categories",G.sheshom5.getString("sheshom5",""));
            }
            // The title comes from a string resource. requireNonNull throws a NullPointerException
            // if the fragment is no longer attached to an activity when the click is handled, and
            // the startActivity call two lines down depends on that same non-null result.
            intent.putExtra("title",Objects.requireNonNull(getActivity()).getString(R.string.tashrihi));
            // Row code "5" equals the value given to the tashrihi loader, so the full list screen
            // receives the same category and row pair as the inline section.
            intent.putExtra("row","5");
            getActivity().startActivity(intent);
        });

        // The testi handler follows the tashrihi one but uses the *7 keys, their defaults and row
        // code "7".
        more_testi.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(),activity_contents_list.class);
            if (G.grade.getString("grade","").equals("9")){
                intent.putExtra("categories",G.nohom7.getString("nohom7","8979"));
            }
            if (G.grade.getString("grade","").equals("8")){
                intent.putExtra("categories",G.hashtom7.getString("hashtom7","9003"));
            }
            if (G.grade.getString("grade","").equals("7")){
                intent.putExtra("categories",G.haftom7.getString("haftom7","9004"));
            }
            if (G.grade.getString("grade","").equals("6")){
                intent.putExtra("categories",G.sheshom7.getString("sheshom7",""));
            }
            // Here the title is a literal string rather than a string resource as in the tashrihi
            // handler, so it is not picked up from localized resources.
            intent.putExtra("title","نمونه سوال تستی با جواب");
            intent.putExtra("row","7");
            // In this handler the activity is checked for null only at the start call, not when
            // the title is built.
            Objects.requireNonNull(getActivity()).startActivity(intent);

        });

        // The film handler follows the same pattern with the *8 keys and row code "8"; it also
        // passes a literal title and checks the activity only at startActivity.
        more_film.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(),activity_contents_list.class);
            if (G.grade.getString("grade","").equals("9")){
                intent.putExtra("categories",G.nohom8.getString("nohom8","9064"));
            }
            if (G.grade.getString("grade","").equals("8")){
                intent.putExtra("categories",G.hashtom8.getString("hashtom8","9065"));
            }
            if (G.grade.getString("grade","").equals("7")){
                intent.putExtra("categories",G.haftom8.getString("haftom8","9066"));
            }
            if (G.grade.getString("grade","").equals("6")){
                intent.putExtra("categories",G.sheshom8.getString("sheshom8",""));
            }
            intent.putExtra("title","فیلم حل تست");
            intent.putExtra("row","8");
            Objects.requireNonNull(getActivity()).startActivity(intent);
        });

        // The click lambdas capture this fragment rather than root; each calls getActivity() only
        // when a click is handled, not when it is registered.
        return root;
    }

}
