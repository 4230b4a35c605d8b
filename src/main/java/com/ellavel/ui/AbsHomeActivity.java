package com.ellavel.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.ellavel.R;
import com.ellavel.ecykr.fragment.HomeFragment;
import com.ellavel.entity.Listitem;

import java.util.List;

/** Home screen (layout home): the home gallery, the five section buttons and title_right, all sent to dothings. */
@SuppressWarnings("rawtypes")
public abstract class AbsHomeActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		View.OnClickListener click = v -> dothings(v);
		for (int id : new int[] { R.id.main_part1, R.id.main_part2, R.id.main_part3, R.id.main_part4,
				R.id.main_part5, R.id.title_right })
			findViewById(id).setOnClickListener(click);
		// replace: a recreated activity drops the restored gallery, which lacks the factory's click handler
		getSupportFragmentManager().beginTransaction().replace(R.id.home_content, HomeFragment.newInstance()).commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	public abstract void dothings(View v);

	public abstract void itemClick(Listitem li, int current_index, List current_items);
}
