/*
 * Puts one HomeFragment into the activity's content view when the activity first starts.
 */
package com.example.zhibaoteacher;

import android.app.Activity;
import android.os.Bundle;

import com.example.zhibaoteacher.fragment.HomeFragment;

/**
 * The launcher screen: it shows HomeFragment.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state, so adding it again
        // would stack a second HomeFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment()).commit();
        }
    }
}
