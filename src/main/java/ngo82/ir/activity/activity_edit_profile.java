/*
 * Shows the stored first name, last name and grade in a form. On save, it checks that a grade is
 * picked and passes the three values, with this activity, to connect_for_edit_profile. The radio
 * buttons map one to one to the grade strings "6" to "9", and reading and saving use the same
 * mapping.
 */
package ngo82.ir.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.connect.connect_for_edit_profile;

/**
 * Edits the stored first name, last name and grade. Saving goes through connect_for_edit_profile,
 * which restarts the app on success.
 */
public class activity_edit_profile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        TextView title = findViewById(R.id.app_bar_title);
        title.setTypeface(G.tf);

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(view -> onBackPressed());

        EditText first_name = findViewById(R.id.first_name);
        first_name.setTypeface(G.tf);
        // The field is empty when no first name is stored.
        first_name.setText(G.first_name.getString("first_name", ""));

        EditText last_name = findViewById(R.id.last_name);
        last_name.setTypeface(G.tf);
        // The field is empty when no last name is stored.
        last_name.setText(G.last_name.getString("last_name", ""));

        RadioButton sheshom = findViewById(R.id.sheshom);
        RadioButton haftom = findViewById(R.id.haftom);
        RadioButton hashtom = findViewById(R.id.hashtom);
        RadioButton nohom = findViewById(R.id.nohom);
        sheshom.setTypeface(G.tf);
        haftom.setTypeface(G.tf);
        hashtom.setTypeface(G.tf);
        nohom.setTypeface(G.tf);

        // The stored grade is checked; an empty or "no" grade leaves all four unchecked.
        if (G.grade.getString("grade", "").equals("6")) {
            sheshom.setChecked(true);
        } else if (G.grade.getString("grade", "").equals("7")) {
            haftom.setChecked(true);
        } else if (G.grade.getString("grade", "").equals("8")) {
            hashtom.setChecked(true);
        } else if (G.grade.getString("grade", "").equals("9")) {
            nohom.setChecked(true);
        }

        Button save = findViewById(R.id.save);
        save.setTypeface(G.tf_bold);
        // The first checked button, in the order sheshom, haftom, hashtom, nohom, decides the
        // grade that is sent.
        save.setOnClickListener(v -> {
            String grade;
            if (sheshom.isChecked()) {
                grade = "6";
            } else if (haftom.isChecked()) {
                grade = "7";
            } else if (hashtom.isChecked()) {
                grade = "8";
            } else if (nohom.isChecked()) {
                grade = "9";
            } else {
                // With no button checked, a toast is shown and nothing is sent. This is the only
                // check made before saving.
                new CustomToast("ابتدا پایه تحصیلی خودت رو انتخاب کن!");
                return;
            }
            // The names are passed as typed, without trimming, and may be empty.
            // connect_for_edit_profile gets this activity as its context.
            new connect_for_edit_profile(grade, first_name.getText().toString(),
                    last_name.getText().toString(), activity_edit_profile.this);
        });
    }
}
