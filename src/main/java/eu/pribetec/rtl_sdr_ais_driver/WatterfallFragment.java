/*
 * Builds a waterfall and spectrum screen: an AnalyzerSurface is created in code, configured and
 * put into a frame from the layout, and three buttons are wired to it. A short tap on a PPM button
 * calls the surface's PPM step with false and a long press calls it with true; the clear button
 * resets peaks and the waterfall. Exceptions from these handlers are caught and dropped. Other
 * code reaches the surface through getAnalyzerSurface, which returns null until onCreateView has
 * run.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import eu.pribetec.rtl_sdr_ais_driver.waterfall.AnalyzerSurface;

/**
 * Acts as its own click and long-click listener, so both handlers branch on the view id.
 */
public class WatterfallFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	
	  private FrameLayout  fl_analyzerFrame = null;
	  private AnalyzerSurface analyzerSurface = null;
	  private Button btPPMPlus = null;
	  private Button btPPMMinus = null;
	  private Button bt_peak_clear = null;
	  
	public WatterfallFragment() {}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_watterfall, container, false);
        fl_analyzerFrame = rootView.findViewById(R.id.fl_analyzerFrame);
        // The surface is made in code rather than inflated, so all its display settings are
        // applied here before it is attached.
        analyzerSurface = new AnalyzerSurface(getActivity());
        analyzerSurface.setVerticalScrollEnabled(false);
        analyzerSurface.setVerticalZoomEnabled(false);
        analyzerSurface.setDecoupledAxis(false);
        analyzerSurface.setDisplayRelativeFrequencies(false);
        analyzerSurface.setWaterfallColorMapType(4);
        analyzerSurface.setFftDrawingType(2);
        analyzerSurface.setFftRatio(0.35f);
        analyzerSurface.setFontSize(1);
        analyzerSurface.setShowDebugInformation(true);
        // Index 0 puts the surface first in the FrameLayout's drawing order, so the frame's other
        // children are drawn over it.
        fl_analyzerFrame.addView(analyzerSurface,0);
        
        btPPMMinus= rootView.findViewById(R.id.bt_ppmminus );
        btPPMPlus = rootView.findViewById(R.id.bt_ppmplus );
        bt_peak_clear = rootView.findViewById(R.id.bt_peak_clear );
        
        // The PPM buttons get both listeners; the clear button only gets a click listener, so a
        // long press on it does nothing here.
        btPPMMinus.setOnClickListener(this);
        btPPMMinus.setOnLongClickListener(this);
        btPPMPlus.setOnClickListener(this);
        btPPMPlus.setOnLongClickListener(this);
        
        bt_peak_clear.setOnClickListener(this);
        
        return rootView;
    }
	
	
	@Override
    public void onClick(View v) {
        try {
        	int id = v.getId();
        	// Passing false marks a short tap, as opposed to the true used in onLongClick.
        	if(id==R.id.bt_ppmminus)
        		analyzerSurface.setPPMMinus(false);
        	else if(id==R.id.bt_ppmplus)
        		analyzerSurface.setPPMPlus(false);
        	else if(id==R.id.bt_peak_clear){
        		analyzerSurface.resetPeak();
        		analyzerSurface.resetWaterfall();
        	}
        } catch (Exception nfe) {
        }
    }
	
	@Override
	public boolean onLongClick(View v){
		try {
        	int id = v.getId();
        	if(id==R.id.bt_ppmminus){
        		analyzerSurface.setPPMMinus(true);
        		// Returning true consumes the long press, so Android does not also deliver onClick
        		// for the same gesture.
        		return true;
        	}
        	else if(id==R.id.bt_ppmplus){
        		analyzerSurface.setPPMPlus(true);
        		return true;
        	}
        } catch (Exception nfe) {
        }
		// Reached for any other view or after a caught exception; returning false lets the event
		// continue to normal handling.
		return false;
	}
	
	public AnalyzerSurface getAnalyzerSurface(){return this.analyzerSurface;}

}
