/*
 * Hosts one full-screen fragment in a vertical linear layout, passing the launching intent's
 * extras to it as arguments.
 */
package com.norratia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WebActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setId(12321);
		
		setContentView(ll, 
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
    	// Only on first creation; after recreation the fragment manager restores the fragment
    	// itself, and adding another would duplicate it.
    	if (savedInstanceState == null) {
    		Fragment fragment = createFragment();
    		fragment.setArguments(getIntent().getExtras());
    		getSupportFragmentManager().beginTransaction()
    			.add(ll.getId(), fragment)
    			.commit();
    	}
	}

	/**
	 * The fragment that fills the screen.
	 */
	Fragment createFragment() {
		return new WebFragment();
	}
}
