/*
 * Inflates a container layout and, each time its view is created, commits a fragment transaction
 * that puts a new EmptyFragment into root_frame, replacing whatever that container held.
 */
package tw.com.jalvibex.debugger.service;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.EmptyFragment;

public class APP_ROOT_Fragment extends Fragment {

	private static final String TAG = "RootFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FragmentTransaction tx;

		View v = inflater.inflate(R.layout.root_fragment, container, false);

		tx = getFragmentManager().beginTransaction();
		tx.replace(R.id.root_frame, EmptyFragment.newInstance());
		tx.commit();

		return v;
	}
}
