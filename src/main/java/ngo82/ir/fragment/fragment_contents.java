/*
 * Acts as a shell screen that immediately swaps the activity's content_holder container for a new
 * fragment_contents_page. It records that swap on the back stack, and it does this again each time
 * its view is created.
 */
package ngo82.ir.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import ngo82.ir.R;

public class fragment_contents extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        fragment_contents_page frg = new fragment_contents_page();
        FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_holder,frg);
        transaction.addToBackStack(null);
        // Allowing state loss lets the commit go through even after the activity has saved its
        // state, at the cost that this swap may be lost on restore.
        transaction.commitAllowingStateLoss();

        return view;
    }
}
