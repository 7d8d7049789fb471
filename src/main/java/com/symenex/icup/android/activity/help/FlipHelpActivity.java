/*
 * Shows one help section as a series of pages, each changed by a horizontal swipe. getInstance
 * configures a single shared fragment through static fields: the section key, the page count and
 * the current page reset to 0. onCreateView inflates the layout for the key and shows the kept
 * page, and onTouch moves one page forward or back while keeping the index between 0 and count
 * minus 1. The three values are saved and restored through the instance state Bundle.
 */
package com.symenex.icup.android.activity.help;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.multi.R;

public class FlipHelpActivity extends SherlockFragment implements View.OnTouchListener {
	private ViewFlipper vf;
	View v;
	private float lastX;
    private Button initApp;
    private static FlipHelpActivity instance = null;
    /**
     * Index of the page on screen; onTouch keeps it between 0 and inumImages-1.
     */
    static int imgDisplayed = 0;
    int iElementoCliccato=0; 
    static int inumImages = 0;
    static String iTipoHlp = "";

    public FlipHelpActivity(){
    }
    
    /**
     * The key must be one of those tested in onCreateView. inumImg sets where forward swipes stop,
     * so it has to match the number of pages in that layout.
     */
    public static FlipHelpActivity getInstance(String hlp, int inumImg) {
        if( instance == null) {
        	instance = new FlipHelpActivity();
        }
        iTipoHlp = hlp;
        inumImages = inumImg;
        imgDisplayed = 0;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system re-creates (e.g. after the process was killed) gets its section,
        // page count and page back from the state saved below, since the statics start empty.
        if (savedInstanceState != null) {
            iTipoHlp = savedInstanceState.getString("iTipoHlp", "");
            inumImages = savedInstanceState.getInt("inumImages");
            imgDisplayed = savedInstanceState.getInt("imgDisplayed");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("iTipoHlp", iTipoHlp);
        outState.putInt("inumImages", inumImages);
        outState.putInt("imgDisplayed", imgDisplayed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The font is loaded from assets on every view creation and used only for the title.
    	Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/test.ttf");
        // Each key selects one flipper layout; the keys are the ones HelpActivity passes.
        if (iTipoHlp.contentEquals("HLP_INTRO"))
        	v = inflater.inflate(R.layout.hlp_fv_intro, container, false);
        else if (iTipoHlp.contentEquals("HLP_PD"))
            v = inflater.inflate(R.layout.hlp_fv_pd, container, false);
        else if (iTipoHlp.contentEquals("HLP_SSN"))
            v = inflater.inflate(R.layout.hlp_fv_ssn, container, false);
        else if (iTipoHlp.contentEquals("HLP_PRV"))
            v = inflater.inflate(R.layout.hlp_fv_prv, container, false);
        else if (iTipoHlp.contentEquals("HLP_GST"))
            v = inflater.inflate(R.layout.hlp_fv_gest, container, false);
        else if (iTipoHlp.contentEquals("HLP_REG"))
            v = inflater.inflate(R.layout.hlp_fv_reg, container, false);
        else if (iTipoHlp.contentEquals("HLP_PRF"))
            v = inflater.inflate(R.layout.hlp_fv_prf, container, false);
        
        vf = (ViewFlipper)v.findViewById(R.id.view_flipper);
        // A view made again (back to this page, or a re-created fragment) shows the kept page,
        // so the index and the flipper agree.
        vf.setDisplayedChild(imgDisplayed);
        TextView imgTitle = (TextView) v.findViewById(R.id.ImageTitle);
        imgTitle.setTypeface(tf);
       
        // swipes on the flipper are handled in onTouch
        vf.setOnTouchListener(this);

        // setOnClickListener marks the flipper clickable even with a null listener, so the flipper
        // itself consumes ACTION_DOWN and the later ACTION_UP still reaches onTouch, which returns
        // false.
        vf.setOnClickListener(null);
        
        return v;
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setAdapter(ListAdapter adapter) {
    }

	/**
	 * Example: down at x=300 and up at x=100 is a right-to-left swipe and shows the next page.
	 * With 4 pages and the index at 3 it stops, so the index never passes 3.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent touchevent) {
	//switch to handle different types of events
	switch (touchevent.getActionMasked()) {
	  case MotionEvent.ACTION_DOWN:
	    lastX = touchevent.getX();
	    break;
	  case MotionEvent.ACTION_UP:
	    float currentX = touchevent.getX();
	    
	    // Handle touch right-left
	    if (lastX > currentX) {
	       if (imgDisplayed == inumImages-1){
	         // The break leaves the whole switch, which also skips the left-right test; both tests
	         // cannot hold at once.
	         break;
	       }
	       imgDisplayed++;
	      vf.setInAnimation(getSherlockActivity(), R.anim.in_from_right); 
	      vf.setOutAnimation(getSherlockActivity(), R.anim.out_to_left); 
	      vf.showNext();
	      }
	  
	    // Handle touch left-right
	    if (lastX < currentX) {
	    if (imgDisplayed == 0){
	      break;
	      }
	    imgDisplayed--;
	    vf.setInAnimation(getSherlockActivity(), R.anim.in_from_left); 
        vf.setOutAnimation(getSherlockActivity(), R.anim.out_to_right); 
	      vf.showPrevious();
	     }
	    break;	 
	  }
	// Not consuming the event lets the flipper's own touch handling run.
	return false;
	}
}
