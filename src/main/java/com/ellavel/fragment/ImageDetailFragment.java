/*
 * One pager page. newInstance stores only the position in the arguments. Once the activity exists,
 * the image URL is taken from the host's worker adapter at that position and loaded into the
 * inflated ImageView.
 */
package com.ellavel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellavel.R;
import com.ellavel.ui.AbsImageDetailActivity;
import com.ellavel.view.ImageDetailViewPager;

/** One page of the picture pager: the image at its position of the worker's adapter. */
public class ImageDetailFragment extends Fragment {
	private ImageView imageView;

	public static ImageDetailFragment newInstance(int position, ImageDetailViewPager pager, Activity activity) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageView = (ImageView) inflater.inflate(R.layout.image_detail_fragment, container, false);
		return imageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be an AbsImageDetailActivity. Loading waits for
		// onActivityCreated because it needs that activity's worker.
		AbsImageDetailActivity a = (AbsImageDetailActivity) getActivity();
		String url = (String) a.mImageWorker.getAdapter().getItem(getArguments().getInt("position"));
		a.mImageWorker.loadImage(url, imageView);
	}

	/**
	 * Does nothing until onCreateView has set imageView.
	 */
	public void cancelWork() {
		if (imageView != null)
			((AbsImageDetailActivity) getActivity()).mImageWorker.cancelWork(imageView);
	}
}
