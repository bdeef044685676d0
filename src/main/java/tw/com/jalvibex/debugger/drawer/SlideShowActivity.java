/*
 * Shows a swipeable tutorial of twelve slides, with a dot indicator bound to the pager.
 * SectionsPagerAdapter turns each zero-based pager position into a one-based section number and
 * creates a PlaceholderFragment for it through newInstance, which stores the number in the
 * fragment's arguments. When the fragment builds its view, it reads that number back and picks the
 * slide's image, title and description. The title is then drawn larger than the description
 * through a span.
 */
package tw.com.jalvibex.debugger.drawer;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.jalvibex.debugger.R;

/**
 * The pager adapter is created in onCreate, and the dot tabs are bound to the pager only after the
 * adapter has been attached.
 */
public class SlideShowActivity extends AppCompatActivity {
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);

        // Set up the ActionBar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which returns null until a support action bar is
        // set.
        setSupportActionBar(toolbar);

        // show the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // The adapter must be attached first, because setupWithViewPager builds one tab per page
        // from it.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // The second argument turns on automatic refresh, so the dot tabs are rebuilt if the
        // adapter's data changes.
        tabLayout.setupWithViewPager(mViewPager, true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments come from this activity's support fragment manager, which restores them across
         * re-creation.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions run from zero and sections from one; for example, position 0 yields section 1,
         * the welcome slide, and position 11 yields section 12.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).

            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Fixed page count; since sections are position plus one, raising it past 12 would
            // give sections 13 and up, which fall to the switch's default slide.
            return 12;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The number goes into the arguments Bundle, not a constructor field, so a fragment
            // the framework rebuilds with the no-argument constructor still finds its section.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view itself.
            View rootView = inflater.inflate(R.layout.fragment_slideshow, container, false);
            ImageView slideImage = (ImageView) rootView.findViewById(R.id.select_image);

            TextView textView = (TextView) rootView.findViewById(R.id.select_text);
            // Every title ends with "\n" and every description starts with "\n", so a blank line
            // separates them in the single TextView.
            String title = "", description = "";
            // Depends on the fragment having been created through newInstance, which is the only
            // place arguments are set.
            int selfNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            // Each case sets the image and both strings; the text is combined only after the
            // switch.
            switch (selfNumber) {
                case 1:
                    slideImage.setImageResource(R.drawable.app_logo);
                    title = "Welcome\n";
                    description = "\nThe BLE Debugger is an application that lets you scan, discover, and debug your Bluetooth Low Energy 4.x and 5.0 devices. Go through this short tutorial to learn the new features in the most updated version.";
                    break;
                case 2:
                    slideImage.setImageResource(R.drawable.phone_scanner);
                    title = "Scanner\n";
                    description = "\nOn the main screen you will see tabs with different features. The SCANNER tab lists all advertising Bluetooth LE peripherals that are within your device's range. To scan on Android 6 or newer devices granting the location permission is required. Android 8 is necessary to support BLE 5.";
                    break;
                case 3:
                    slideImage.setImageResource(R.drawable.phone_filter);
                    title = "Filter devices\n";
                    description = "\nTap the top view to expand the filter area. You may narrow your device list by name, address, beacon type and RSSI value range.";
                    break;
                case 4:
                    slideImage.setImageResource(R.drawable.phone_adv_detail);
                    title = "Advertisement details\n";
                    description = "\nWhen expanded, every row shows the advertising data in an accessible form. Use RAW button to display additional information.";
                    break;
                case 5:
                    slideImage.setImageResource(R.drawable.phone_connect);
                    title = "Connect\n";
                    description = "\nUse CONNECT button to establish a connection to a selected device. Tap the three dots for more options. Connecting with the autoConnect option, the Android device will try to automatically restore the connection in case the link was lost.";
                    break;
                case 6:
                    slideImage.setImageResource(R.drawable.phone_rssi);
                    title = "RSSI graph\n";
                    description = "\nSwipe the pane right to see the RSSI graph. Each device is identified by a color that corresponds with a line on the graph. The stronger a signal is, the higher the RSSI values.";
                    break;
                case 7:
                    slideImage.setImageResource(R.drawable.phone_bonded);
                    title = "Bonded\n";
                    description = "\nThe BONDED tab lists all bonded Bluetooth LE devices even if they are not advertising at the moment, or are connected using another application.";
                    break;
                case 8:
                    slideImage.setImageResource(R.drawable.phone_connected);
                    title = "Connected\n";
                    description = "\nWhen connected, the application will try to discover services and show them on the list. Tap on a service row to show nested characteristics. Use the icons on the right to read the value, write or enable notifications or indications.";
                    break;
                case 9:
                    slideImage.setImageResource(R.drawable.phone_app_mode);
                    title = "APP mode\n";
                    description = "\nIf the connected device supports particular types of application, will switch to APP pane to demonstrate the profile functionality. You can enable or disable each notification or indication in SERVICE tab.";
                    break;
                case 10:
                    slideImage.setImageResource(R.drawable.phone_connected_menu);
                    title = "Menu for more actions/settings\n";
                    description = "\nAfter connection established, more optional actions could be taken. For example, MTU size change or PHY change which could evaluate BLE 5.0 new features.";
                    break;
                case 11:
                    slideImage.setImageResource(R.drawable.phone_log);
                    title = "Event log\n";
                    description = "\nSwipe the list right to view the event log. The log may be stored on your Android device if the Save button is pressed.";
                    break;
                case 12:
                    slideImage.setImageResource(R.drawable.pcb);
                    title = "Design kit available from Northwind Devices\n";
                    description = "\nNorthwind Devices has released Bluetooth Low Energy 5.0 design kit for evaluation now. Don't hesitate to contact Northwind Devices sales representative!";
                    break;
                // Any number outside 1 to 12 gets a closing thank-you slide.
                default:
                    slideImage.setImageResource(R.drawable.stx_logo);
                    title = "Thank you\n";
                    description = "\nThank you for downloading this Android App.";
                    break;
            }
            // Title and description share one string so a single TextView can show them with
            // different sizes.
            SpannableString spanString = new SpannableString(title + description);
            // The span runs from 0 to the title's length, including its trailing newline, at 1.5
            // times the normal size; for "Welcome\n", characters 0 to 7 are enlarged and the
            // description keeps the default size. The flags value is 0.
            spanString.setSpan(new RelativeSizeSpan(1.5f), 0, title.length(), 0);
            textView.setText(spanString);
            return rootView;
        }
    }
}
