package tw.com.jalvibex.debugger.advertising;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Vector;

import tw.com.jalvibex.debugger.R;
import tw.com.jalvibex.debugger.utility.ScrollableViewPager;

public class ServiceEditActivity extends AppCompatActivity {
    /**
     * These fields belong to this instance and are set by its onCreate.
     */
    private FragmentManager mFragmentManager;
    private ScrollableViewPager mViewPager;

    public AppCompatButton mServiceBtn;

    private ServiceEditFragment mServiceEditFragment = null;

    public static final String TAG = "SERVICE_EDIT";

    /**
     * The fragments that are to be shown in the pager.
     */
    List<Fragment> mFragments;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentStatePagerAdapter} derivative, which will destroy and
     * re-create fragments as needed, saving and restoring their state in the
     * process.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    public TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_edit);
        Log.d(TAG, "Main.onCreate");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //add home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Prepare the fragments shown in the pager
        prepare_fragements();

        // Create the adapter that will return a fragment for each page.
        mFragmentManager = getSupportFragmentManager();
        // Must follow prepare_fragements(), because getCount() reads mFragments and the pager
        // queries the adapter as soon as it is attached.
        mSectionsPagerAdapter = new SectionsPagerAdapter(mFragmentManager);
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ScrollableViewPager) findViewById(R.id.container_service);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        FloatingActionButton ff = (FloatingActionButton) findViewById(R.id.fab_service);
        //set which Tap will be shown
        mViewPager.setCurrentItem(0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, so leaving through the toolbar also reaches finish() and its slide
        // animation.
        onBackPressed();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.serviceedit_activity_actions, menu);
        Log.d(TAG, "onCreateOptionsMenu");

        MenuItem btn_editservice = menu.findItem(R.id.action_editservice);
        if (btn_editservice != null) {
            // The cast assumes the menu layout declares an AppCompatButton as this item's action
            // view.
            mServiceBtn = (AppCompatButton) btn_editservice.getActionView();
            mServiceBtn.setText("SAVE");
            // A transparent background, so only the button text shows on the toolbar.
            mServiceBtn.setBackgroundColor(Color.TRANSPARENT);
            mServiceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment is created in onCreate before the menu exists, so this check
                    // only matters if the listener fires after the field is cleared.
                    if (mServiceEditFragment != null)
                        mServiceEditFragment.gattSave();
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_editservice:
                // Saving is handled by the action view's click listener
                break;

            case R.id.action_service_export:
                // Menu callbacks already run on the UI thread, so this Runnable executes
                // immediately rather than being queued.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        mServiceEditFragment.gattExport();
                    }
                });

                return true;

            case R.id.action_service_share:
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        mServiceEditFragment.gattShare();
                    }
                });
                // Unlike export, share hands the return value to the superclass instead of
                // reporting the item as handled.
                return super.onOptionsItemSelected(item);

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");
        // The slide animation must be set right after finish() so it replaces the default exit
        // transition.
        super.finish();
        /*
         * Output enter/exit transitions
         */
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Prepares the fragments shown in the pager.
     */
    private void prepare_fragements() {
        // Exactly one fragment is added, so the pager has a single page and 0 is the only valid
        // index.
        mFragments = new Vector<Fragment>();
        mServiceEditFragment = ServiceEditFragment.newInstance();
        mFragments.add(mServiceEditFragment);
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding
     * to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the prebuilt instance. After a recreation the manager shows the fragment it
         * restored instead, see instantiateItem.
         */
        @Override
        public Fragment getItem(int position) {
            // set fragment according to the indicator of viewpager
            return mFragments.get(position);
        }

        /**
         * Keeps mServiceEditFragment on the page actually shown, so the menu actions call it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            mServiceEditFragment = (ServiceEditFragment) super.instantiateItem(container, position);
            return mServiceEditFragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }



}
