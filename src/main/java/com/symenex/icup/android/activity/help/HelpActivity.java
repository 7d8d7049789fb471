/*
 * Lists the help sections as buttons. Each click configures the shared FlipHelpActivity with a
 * section key and its page count, then replaces content_frame with it using slide animations. The
 * transaction goes on the back stack under the same key, so Back returns to this list.
 */
package com.symenex.icup.android.activity.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.multi.R;

public class HelpActivity extends SherlockFragment {
    Button btnInizio, btnPD, btnRR, btnLP, btnGP, btnPRF, btnREG;
    /**
     * One shared fragment returned by getInstance; the list itself keeps no state besides the
     * button fields.
     */
    private static HelpActivity instance = null;
	   
	public HelpActivity(){
    }
    
    public static HelpActivity getInstance( ) {
        if( instance == null) {
        	instance = new HelpActivity();
        }
		
		return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.help_list, container, false);
        btnInizio = (Button)v.findViewById(R.id.idhlpInizio);
        btnPD = (Button)v.findViewById(R.id.idhlpPD);
        btnRR = (Button)v.findViewById(R.id.idhlpRR);
        btnLP = (Button)v.findViewById(R.id.idhlpLP);     
        btnGP = (Button)v.findViewById(R.id.idhlpGestionePren);
        btnPRF = (Button)v.findViewById(R.id.idhlpProfilo);   
        btnREG = (Button)v.findViewById(R.id.idhlpRegistrazione);
        
        btnInizio.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
	    		// The 4 is the page count of the intro layout; getInstance also resets the page to
	    		// 0, so the section always opens on its first page.
	    		Fragment hlpInizio = FlipHelpActivity.getInstance("HLP_INTRO", 4);
	    		// getSherlockActivity is set only while the fragment is attached, which holds
	    		// while its buttons can be clicked.
	    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	    		// The same fragment object is returned for every section, so replace shows it
	    		// again with the static key just set.
	    		ft.replace(R.id.content_frame, hlpInizio, "HLP_INTRO");
	    		ft.addToBackStack("HLP_INTRO");
	    		ft.commit();
			}
        });
        btnPD.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
	    		// Booking help opens with 7 pages, which sets where forward swipes stop.
	    		Fragment hlpPD = FlipHelpActivity.getInstance("HLP_PD", 7);
	    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	    		ft.replace(R.id.content_frame, hlpPD, "HLP_PD");
	    		ft.addToBackStack("HLP_PD");
	    		ft.commit();
			}
        });
        btnRR.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// This button opens the HLP_SSN section, which has 8 pages.
	    		Fragment hlpSSN = FlipHelpActivity.getInstance("HLP_SSN", 8);
	    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	    		ft.replace(R.id.content_frame, hlpSSN, "HLP_SSN");
	    		ft.addToBackStack("HLP_SSN");
	    		ft.commit();
			}
        
        });
        btnLP.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// This button opens the HLP_PRV section, which has 5 pages.
	    		Fragment hlpPRV = FlipHelpActivity.getInstance("HLP_PRV", 5);
	    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	    		ft.replace(R.id.content_frame, hlpPRV, "HLP_PRV");
	    		ft.addToBackStack("HLP_PRV");
	    		ft.commit();
			}
        
        });
        btnGP.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// Booking management help opens with 7 pages.
	    		Fragment hlpGST = FlipHelpActivity.getInstance("HLP_GST", 7);
	    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	    		ft.replace(R.id.content_frame, hlpGST, "HLP_GST");
	    		ft.addToBackStack("HLP_GST");
	    		ft.commit();
			}
        
        });
        btnPRF.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// Profile help has 3 pages, so the page index stays between 0 and 2.
	    		Fragment hlpPRF = FlipHelpActivity.getInstance("HLP_PRF", 3);
	    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	    		ft.replace(R.id.content_frame, hlpPRF, "HLP_PRF");
	    		ft.addToBackStack("HLP_PRF");
	    		ft.commit();
			}
        
        });
        btnREG.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// Registration help has 3 pages as well; its key is used as the tag and as the
	    		// back stack name.
	    		Fragment hlpREG = FlipHelpActivity.getInstance("HLP_REG", 3);
	    		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	    		ft.replace(R.id.content_frame, hlpREG, "HLP_REG");
	    		ft.addToBackStack("HLP_REG");
	    		ft.commit();
			}
        
        });
        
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
}
