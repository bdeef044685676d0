/*
 * Fragment that inflates a layout with a single text view and exposes that view through the public
 * textView field so a host can set its text. newInstance only calls the no-argument constructor,
 * so textView stays null until onCreateView has run.
 */
package tw.com.jalvibex.debugger.utility;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tw.com.jalvibex.debugger.R;

public class EmptyFragment extends Fragment {
    private static String TAG = "XXX";

    private View fragView;
    public TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment framework adds the
        // returned view to the container itself.
        fragView = inflater.inflate(R.layout.fragment_empty, container, false);
        textView = fragView.findViewById(R.id.empty_container_text);
        Log.d(TAG, "empty.onCreateView");
        return fragView;
    }

    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }
}
