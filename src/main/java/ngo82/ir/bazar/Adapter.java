/*
 * Lists purchases by inflating resourceId for each row and writing that Purchase's token into the
 * row's R.id.text view.
 */
package ngo82.ir.bazar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ngo82.ir.R;

public class Adapter extends ArrayAdapter {
    public List<Purchase> Purchase;
    public int resourceId;
    public Activity activity;

    public Adapter(Activity act, int resource, List<Purchase> purchase) {
        super(act, resource, purchase);
        this.Purchase = purchase;
        this.resourceId = resource;
        this.activity = act;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = activity.getLayoutInflater().inflate(resourceId, null);
        TextView text = (TextView) v.findViewById(R.id.text);
        // position indexes the same list given to the superclass, so rows match getCount.
        text.setText(Purchase.get(position).getToken());
        return v;
    }
}
