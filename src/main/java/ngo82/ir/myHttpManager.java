/*
 * Reports whether the system currently has an active network, returning true exactly when
 * ConnectivityManager gives a non-null active NetworkInfo.
 */
package ngo82.ir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class myHttpManager {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

}
