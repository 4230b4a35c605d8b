package com.ellavel.ecykr.fragment;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/** A section fragment that may take the back key before its activity does. */
public class BaseFragment extends Fragment {
	/** @return true when the key was used here. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
