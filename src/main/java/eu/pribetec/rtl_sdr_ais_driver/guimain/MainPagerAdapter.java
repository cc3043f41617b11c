/*
 * Supplies the main ViewPager with its two pages by position. MainActivity uses the same position
 * constants to look up the live fragments through the base class's getRegisteredFragment.
 */
package eu.pribetec.rtl_sdr_ais_driver.guimain;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.pribetec.rtl_sdr_ais_driver.MessageFragment;
import eu.pribetec.rtl_sdr_ais_driver.WatterfallFragment;

/**
 * The pages of the main screen: the driver log, then the waterfall.
 */
public class MainPagerAdapter extends SmartFragmentStatePagerAdapter {
    public static final int PAGE_MESSAGE = 0;
    public static final int PAGE_WATERFALL = 1;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than PAGE_WATERFALL, 0 included, yields a new MessageFragment. The
        // pager asks for only two positions, as getCount returns.
        if (position == PAGE_WATERFALL)
            return new WatterfallFragment();
        return new MessageFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
