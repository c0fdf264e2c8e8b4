/*
 * Builds a screen of five horizontal content rows, each made of a heading, a progress bar, a list
 * and a tappable "more" area. onCreateView inflates the layout, binds and styles the views, and
 * gives each list its own reversed horizontal LinearLayoutManager. For each row it then picks a
 * category string according to the value of grade.getString("grade", ""), and passes that string,
 * the row's views and the current isOnline(context) result to a new connect_for_contents_page.
 * Each "more" click handler repeats the same grade-to-category choice and starts
 * activity_contents_list with "categories", "row" and "title" extras. A row's category and row
 * number must stay the same in its loader call and in its click handler.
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

import ngo82.ir.R;
import ngo82.ir.activity.activity_contents_list;
import ngo82.ir.connect.connect_for_contents_page;

import static ngo82.ir.G.*;
import static ngo82.ir.myHttpManager.isOnline;

/**
 * Declares no constructor, so the framework uses the implicit public no-argument constructor when
 * it recreates this fragment.
 */
public class fragment_olum extends Fragment {

    /**
     * These fields are assigned only in onCreateView. Before it runs they are null; afterwards
     * they point at the views of the most recently inflated layout.
     */
    ConstraintLayout more_darsname_layout, more_pasokh_ketab, more_tashrihi, more_test, more_film;
    TextView darsname_txt, film_txt, more_film_txt, pasokh_ketab_txt, test_txt, tashrihi_txt, more_course_txt,
            more_pasokh_ketab_txt, more_test_txt, more_tashrihi_txt;
    RecyclerView darsname_list, pasokh_ketab_list, test_list, tashrihi_list, film_list;
    ProgressBar progressbar_pasokh_ketab, progressbar_darsname, progressbar_tashrihi, progressbar_test, progressbar_film;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        // The container is used only to supply layout parameters.
        View v = inflater.inflate(R.layout.fragment_olum, container, false);

        // The five ConstraintLayout "more" areas become the click targets wired at the end of this
        // method, and each is also handed to its row's loader.
        more_darsname_layout = v.findViewById(R.id.more_darsname_layout);
        more_pasokh_ketab = v.findViewById(R.id.more_pasokh_ketab);
        more_tashrihi = v.findViewById(R.id.more_tashrihi);
        more_test = v.findViewById(R.id.more_test);
        more_film = v.findViewById(R.id.more_film);
        // Each lookup is dereferenced straight away by setTypeface, so the layout must contain
        // every one of these ids or inflation-time binding fails here. Headings use the statically
        // imported tf, and most "more" labels use tf_UltraLight.
        darsname_txt = v.findViewById(R.id.darsname_txt);
        darsname_txt.setTypeface(tf);
        film_txt = v.findViewById(R.id.film_txt);
        film_txt.setTypeface(tf);
        more_film_txt = v.findViewById(R.id.more_testi_txt);
        more_film_txt.setTypeface(tf);
        pasokh_ketab_txt = v.findViewById(R.id.pasokh_ketab_txt);
        pasokh_ketab_txt.setTypeface(tf);
        test_txt = v.findViewById(R.id.test_txt);
        test_txt.setTypeface(tf);
        tashrihi_txt = v.findViewById(R.id.tashrihi_txt);
        tashrihi_txt.setTypeface(tf);
        more_course_txt = v.findViewById(R.id.more_course_txt);
        more_course_txt.setTypeface(tf_UltraLight);
        more_pasokh_ketab_txt = v.findViewById(R.id.more_pasokh_ketab_txt);
        more_pasokh_ketab_txt.setTypeface(tf_UltraLight);
        more_test_txt = v.findViewById(R.id.more_test_txt);
        more_test_txt.setTypeface(tf_UltraLight);
        more_tashrihi_txt = v.findViewById(R.id.more_tashrihi_txt);
        more_tashrihi_txt.setTypeface(tf_UltraLight);

        // Lists and progress bars are not touched again in this class after setup; they are passed
        // to the loaders below.
        darsname_list = v.findViewById(R.id.darsname_list);
        pasokh_ketab_list = v.findViewById(R.id.pasokh_ketab_list);
        test_list = v.findViewById(R.id.test_list);
        tashrihi_list = v.findViewById(R.id.tashrihi_list);
        film_list = v.findViewById(R.id.film_list);
        progressbar_pasokh_ketab = v.findViewById(R.id.progressbar_pasokh_ketab);
        progressbar_darsname = v.findViewById(R.id.progressbar_darsname);
        progressbar_tashrihi = v.findViewById(R.id.progressbar_tashrihi);
        progressbar_test = v.findViewById(R.id.progressbar_test);
        progressbar_film = v.findViewById(R.id.progressbar_film);

        // Each list gets a new LayoutManager because a RecyclerView rejects a LayoutManager that
        // is already attached to another RecyclerView.
        LinearLayoutManager darsname_layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // With reverse layout on a horizontal manager, item 0 sits at the end edge and later items
        // extend back toward the start. In a left-to-right layout, the row therefore fills from
        // the right.
        darsname_layoutManager.setReverseLayout(true);
        darsname_list.setLayoutManager(darsname_layoutManager);
        darsname_list.setNestedScrollingEnabled(true);
        // A cache limit this large means item views that scroll off screen are kept in the view
        // cache instead of being returned to the recycled pool and rebound.
        darsname_list.setItemViewCacheSize(10000000);

        LinearLayoutManager pasokh_ketab_layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        pasokh_ketab_layoutManager.setReverseLayout(true);
        pasokh_ketab_list.setLayoutManager(pasokh_ketab_layoutManager);
        pasokh_ketab_list.setNestedScrollingEnabled(true);
        pasokh_ketab_list.setItemViewCacheSize(10000000);

        LinearLayoutManager test_layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        test_layoutManager.setReverseLayout(true);
        test_list.setLayoutManager(test_layoutManager);
        test_list.setNestedScrollingEnabled(true);
        test_list.setItemViewCacheSize(10000000);

        LinearLayoutManager tashrihi_layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        tashrihi_layoutManager.setReverseLayout(true);
        tashrihi_list.setLayoutManager(tashrihi_layoutManager);
        tashrihi_list.setNestedScrollingEnabled(true);
        tashrihi_list.setItemViewCacheSize(10000000);

        LinearLayoutManager film_layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        film_layoutManager.setReverseLayout(true);
        film_list.setLayoutManager(film_layoutManager);
        film_list.setNestedScrollingEnabled(true);
        film_list.setItemViewCacheSize(10000000);

        // Row "1". The four grade checks compare against different literals, so at most one of
        // them creates a loader. For any other grade value, this row gets no loader at all.
        if (grade.getString("grade", "").equals("9")) {
            // isOnline is called again for each grade check. The boolean it returns is the only
            // argument that differs between the two branches.
            if (isOnline(context)) {
                // The second argument to getString is used only when the key is absent. For grade
                // 9, the fallback "60" is then passed as the category.
                new connect_for_contents_page(getActivity(), nohom1.getString("nohom1", "60"), "1", progressbar_darsname, darsname_list, true, "1", darsname_txt, more_darsname_layout);
            }else {
                new connect_for_contents_page(getActivity(), nohom1.getString("nohom1", "60"), "1", progressbar_darsname, darsname_list, false, "1", darsname_txt, more_darsname_layout);
            }
        }
        if (grade.getString("grade", "").equals("8")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), hashtom1.getString("hashtom1", "57"), "1", progressbar_darsname, darsname_list, true, "1", darsname_txt, more_darsname_layout);
            }else {
                new connect_for_contents_page(getActivity(), hashtom1.getString("hashtom1", "57"), "1",progressbar_darsname,darsname_list,false,"1",darsname_txt,more_darsname_layout);
            }
        }
        if (grade.getString("grade", "").equals("7")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), haftom1.getString("haftom1", "56"), "1", progressbar_darsname, darsname_list, true, "1", darsname_txt, more_darsname_layout);
            }else {
                new connect_for_contents_page(getActivity(), haftom1.getString("haftom1", "56"), "1",progressbar_darsname,darsname_list,false,"1",darsname_txt,more_darsname_layout);
            }
        }
        // Grade 6 keys fall back to an empty string in every row, unlike grades 7 to 9, which have
        // fixed literal fallbacks.
        if (grade.getString("grade", "").equals("6")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), sheshom1.getString("sheshom1", ""), "1", progressbar_darsname, darsname_list, true, "1", darsname_txt, more_darsname_layout);
            }else {
                new connect_for_contents_page(getActivity(), sheshom1.getString("sheshom1", ""), "1",progressbar_darsname,darsname_list,false,"1",darsname_txt,more_darsname_layout);
            }
        }

        // Row "2" follows the same pattern with the pasokh_ketab views. The seventh argument "2"
        // matches the "row" extra set in the more_pasokh_ketab handler.
        if (grade.getString("grade", "").equals("9")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), nohom2.getString("nohom2", "1427"), "1", progressbar_pasokh_ketab, pasokh_ketab_list, true, "2", pasokh_ketab_txt, more_pasokh_ketab);
            }else {
                new connect_for_contents_page(getActivity(), nohom2.getString("nohom2", "1427"), "1",progressbar_pasokh_ketab,pasokh_ketab_list,false,"2",pasokh_ketab_txt,more_pasokh_ketab);
            }
        }
        if (grade.getString("grade", "").equals("8")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), hashtom2.getString("hashtom2", "1571"), "1", progressbar_pasokh_ketab, pasokh_ketab_list, true, "2", pasokh_ketab_txt, more_pasokh_ketab);
            }else {
                new connect_for_contents_page(getActivity(), hashtom2.getString("hashtom2", "1571"), "1",progressbar_pasokh_ketab,pasokh_ketab_list,false,"2",pasokh_ketab_txt,more_pasokh_ketab);
            }
        }
        if (grade.getString("grade", "").equals("7")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), haftom2.getString("haftom2", "1536"), "1", progressbar_pasokh_ketab, pasokh_ketab_list, true, "2", pasokh_ketab_txt, more_pasokh_ketab);
            }else {

                new connect_for_contents_page(getActivity(), haftom2.getString("haftom2", "1536"), "1",progressbar_pasokh_ketab,pasokh_ketab_list,false,"2",pasokh_ketab_txt,more_pasokh_ketab);
            }
        }
        if (grade.getString("grade", "").equals("6")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), sheshom2.getString("sheshom2", ""), "1", progressbar_pasokh_ketab, pasokh_ketab_list, true, "2", pasokh_ketab_txt, more_pasokh_ketab);
            }else {
                new connect_for_contents_page(getActivity(), sheshom2.getString("sheshom2", ""), "1",progressbar_pasokh_ketab,pasokh_ketab_list,false,"2",pasokh_ketab_txt,more_pasokh_ketab);
            }
        }

        // Row "3" uses the test views, with the same category keys and fallbacks as the more_test
        // handler.
        if (grade.getString("grade", "").equals("9")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), nohom3.getString("nohom3", "841"), "1", progressbar_test, test_list, true, "3", test_txt, more_test);
            }else {

                new connect_for_contents_page(getActivity(), nohom3.getString("nohom3", "841"), "1",progressbar_test,test_list,false,"3",test_txt,more_test);
            }
        }
        if (grade.getString("grade", "").equals("8")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), hashtom3.getString("hashtom3", "842"), "1", progressbar_test, test_list, true, "3", test_txt, more_test);
            }else {
                new connect_for_contents_page(getActivity(), hashtom3.getString("hashtom3", "842"), "1",progressbar_test,test_list,false,"3",test_txt,more_test);

            }
        }
        if (grade.getString("grade", "").equals("7")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), haftom3.getString("haftom3", "843"), "1", progressbar_test, test_list, true, "3", test_txt, more_test);
            }else {

                new connect_for_contents_page(getActivity(), haftom3.getString("haftom3", "843"), "1",progressbar_test,test_list,false,"3",test_txt,more_test);
            }
        }
        if (grade.getString("grade", "").equals("6")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), sheshom3.getString("sheshom3", ""), "1", progressbar_test, test_list, true, "3", test_txt, more_test);
            }else {

                new connect_for_contents_page(getActivity(), sheshom3.getString("sheshom3", ""), "1",progressbar_test,test_list,false,"3",test_txt,more_test);

            }
        }

        // Row "4" uses the tashrihi views, with the same category keys and fallbacks as the
        // more_tashrihi handler.
        if (grade.getString("grade", "").equals("9")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), nohom4.getString("nohom4", "7226"), "1", progressbar_tashrihi, tashrihi_list, true, "4", tashrihi_txt, more_tashrihi);
            }else {

                new connect_for_contents_page(getActivity(), nohom4.getString("nohom4", "7226"), "1",progressbar_tashrihi,tashrihi_list,false,"4",tashrihi_txt,more_tashrihi);

            }
        }
        if (grade.getString("grade", "").equals("8")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), hashtom4.getString("hashtom4", "7266"), "1", progressbar_tashrihi, tashrihi_list, true, "4", tashrihi_txt, more_tashrihi);
            }else {
                new connect_for_contents_page(getActivity(), hashtom4.getString("hashtom4", "7266"), "1",progressbar_tashrihi,tashrihi_list,false,"4",tashrihi_txt,more_tashrihi);

            }
        }
        if (grade.getString("grade", "").equals("7")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), haftom4.getString("haftom4", "7303"), "1", progressbar_tashrihi, tashrihi_list, true, "4", tashrihi_txt, more_tashrihi);
            }else {

                new connect_for_contents_page(getActivity(), haftom4.getString("haftom4", "7303"), "1",progressbar_tashrihi,tashrihi_list,false,"4",tashrihi_txt,more_tashrihi);

            }
        }
        if (grade.getString("grade", "").equals("6")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), sheshom4.getString("sheshom4", ""), "1", progressbar_tashrihi, tashrihi_list, true, "4", tashrihi_txt, more_tashrihi);
            }else {

                new connect_for_contents_page(getActivity(), sheshom4.getString("sheshom4", ""), "1",progressbar_tashrihi,tashrihi_list,false,"4",tashrihi_txt,more_tashrihi);
            }
        }

        // The film row passes "6" as its row value, and the more_film handler sends "6" as well.
        // The row values used in this class are 1, 2, 3, 4 and 6.
        if (grade.getString("grade", "").equals("9")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), nohom6.getString("nohom6", "3723"), "1", progressbar_film, film_list, true, "6", film_txt, more_film);
            }else {
                new connect_for_contents_page(getActivity(), nohom6.getString("nohom6", "3723"), "1", progressbar_film, film_list, false, "6", film_txt, more_film);

            }
        }
        if (grade.getString("grade", "").equals("8")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), hashtom6.getString("hashtom6", "8748"), "1", progressbar_film, film_list, true, "6", film_txt, more_film);
            }else {
                new connect_for_contents_page(getActivity(), hashtom6.getString("hashtom6", "8748"), "1", progressbar_film, film_list, false, "6", film_txt, more_film);

            }
        }
        if (grade.getString("grade", "").equals("7")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), haftom6.getString("haftom6", "8755"), "1", progressbar_film, film_list, true, "6", film_txt, more_film);
            }else {

                new connect_for_contents_page(getActivity(), haftom6.getString("haftom6", "8755"), "1", progressbar_film, film_list, false, "6", film_txt, more_film);

            }
        }
        if (grade.getString("grade", "").equals("6")) {
            if (isOnline(context)) {
                new connect_for_contents_page(getActivity(), sheshom6.getString("sheshom6", ""), "1", progressbar_film, film_list, true, "6", film_txt, more_film);
            }else {

                new connect_for_contents_page(getActivity(), sheshom6.getString("sheshom6", ""), "1", progressbar_film, film_list, false, "6", film_txt, more_film);
            }
        }

        // The handler reads grade when it is clicked, not when the view was created, so it follows
        // whatever value is stored at that moment. If no grade check matches, the intent is still
        // started, but it carries no "categories" extra.
        more_darsname_layout.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(), activity_contents_list.class);
            if (grade.getString("grade", "").equals("9")) {
                intent.putExtra("categories", nohom1.getString("nohom1", "60"));
            }
            if (grade.getString("grade", "").equals("8")) {
                intent.putExtra("categories", hashtom1.getString("hashtom1", "57"));
            }
            if (grade.getString("grade", "").equals("7")) {
                intent.putExtra("categories", haftom1.getString("haftom1", "56"));
            }
            if (grade.getString("grade", "").equals("6")) {
                intent.putExtra("categories", sheshom1.getString("sheshom1", ""));
            }
            // "1" here and "1" in the row-1 loader calls must change together, or the list screen
            // and this row will refer to different rows.
            intent.putExtra("row", "1");
            // getActivity() supplies both the string resource lookup and the startActivity call,
            // so the fragment must be attached when the click arrives.
            intent.putExtra("title", getActivity().getString(R.string.darsnameha));
            getActivity().startActivity(intent);
        });
        // Same flow as the handler above, using the nohom2, hashtom2, haftom2 and sheshom2 keys
        // with their row-2 fallbacks.
        more_pasokh_ketab.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(), activity_contents_list.class);
            if (grade.getString("grade", "").equals("9")) {
                intent.putExtra("categories", nohom2.getString("nohom2", "1427"));
            }
            if (grade.getString("grade", "").equals("8")) {
                intent.putExtra("categories", hashtom2.getString("hashtom2", "1571"));
            }
            if (grade.getString("grade", "").equals("7")) {
                intent.putExtra("categories", haftom2.getString("haftom2", "1536"));
            }
            if (grade.getString("grade", "").equals("6")) {
                intent.putExtra("categories", sheshom2.getString("sheshom2", ""));
            }
            intent.putExtra("row", "2");
            intent.putExtra("title", getActivity().getString(R.string.book_answer));
            getActivity().startActivity(intent);
        });
        // Same flow, using the row-3 keys and fallbacks that the test loader calls use.
        more_test.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(), activity_contents_list.class);
            if (grade.getString("grade", "").equals("9")) {
                intent.putExtra("categories", nohom3.getString("nohom3", "841"));
            }
            if (grade.getString("grade", "").equals("8")) {
                intent.putExtra("categories", hashtom3.getString("hashtom3", "842"));
            }
            if (grade.getString("grade", "").equals("7")) {
                intent.putExtra("categories", haftom3.getString("haftom3", "843"));
            }
            if (grade.getString("grade", "").equals("6")) {
                intent.putExtra("categories", sheshom3.getString("sheshom3", ""));
            }
            intent.putExtra("row", "3");
            intent.putExtra("title", getActivity().getString(R.string.testquestion));
            getActivity().startActivity(intent);
        });
        // Same flow, using the row-4 keys and fallbacks.
        more_tashrihi.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(), activity_contents_list.class);
            if (grade.getString("grade", "").equals("9")) {
                intent.putExtra("categories", nohom4.getString("nohom4", "7226"));
            }
            if (grade.getString("grade", "").equals("8")) {
                intent.putExtra("categories", hashtom4.getString("hashtom4", "7266"));
            }
            if (grade.getString("grade", "").equals("7")) {
                intent.putExtra("categories", haftom4.getString("haftom4", "7303"));
            }
            if (grade.getString("grade", "").equals("6")) {
                intent.putExtra("categories", sheshom4.getString("sheshom4", ""));
            }
            // Extras are looked up by key, so putting "title" before "row" here makes no
            // difference to the receiving activity.
            intent.putExtra("title", getActivity().getString(R.string.tashrihi));
            intent.putExtra("row", "4");
            getActivity().startActivity(intent);
        });
        // Same flow, using the row-6 keys and fallbacks from the film loader calls.
        more_film.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(), activity_contents_list.class);
            if (grade.getString("grade", "").equals("9")) {
                intent.putExtra("categories", nohom6.getString("nohom6", "3723"));
            }
            if (grade.getString("grade", "").equals("8")) {
                intent.putExtra("categories", hashtom6.getString("hashtom6", "8748"));
            }
            if (grade.getString("grade", "").equals("7")) {
                intent.putExtra("categories", haftom6.getString("haftom6", "8755"));
            }
            if (grade.getString("grade", "").equals("6")) {
                intent.putExtra("categories", sheshom6.getString("sheshom6", ""));
            }
            // This title is a string literal. The other four handlers take their titles from
            // string resources.
            intent.putExtra("title", "فیلم های آموزشی");
            intent.putExtra("row", "6");
            getActivity().startActivity(intent);
        });

        // The fragment manager adds the returned view to the container after this method returns.
        return v;
    }
}
