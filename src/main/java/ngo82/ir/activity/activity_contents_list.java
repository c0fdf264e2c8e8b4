package ngo82.ir.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ngo82.ir.R;
import ngo82.ir.fragment.fragment_contents_list;

/**
 * Holds a fragment_contents_list for the category, title and row given in the intent extras.
 */
public class activity_contents_list extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_list);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // A missing extra is put as null; the fragment always gets all three keys.
            Bundle bundle = new Bundle();
            bundle.putString("categories", getIntent().getStringExtra("categories"));
            bundle.putString("title", getIntent().getStringExtra("title"));
            bundle.putString("row", getIntent().getStringExtra("row"));

            fragment_contents_list fragment = new fragment_contents_list();
            fragment.setArguments(bundle);
            // No back stack entry, so the system back button closes this screen.
            getSupportFragmentManager().beginTransaction().add(R.id.navigation_holder, fragment).commit();
        }
    }
}
