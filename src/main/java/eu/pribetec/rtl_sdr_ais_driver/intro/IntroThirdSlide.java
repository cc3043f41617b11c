/*
 * Fragment for the third intro slide, holding no state or logic of its own; its view is only the
 * inflated fragment_intro_third_slide layout.
 */
package eu.pribetec.rtl_sdr_ais_driver.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.pribetec.rtl_sdr_ais_driver.R;

public class IntroThirdSlide extends Fragment {

    public IntroThirdSlide() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_intro_third_slide, container, false);
    }
}
