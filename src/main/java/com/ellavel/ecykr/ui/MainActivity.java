package com.ellavel.ecykr.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.fragment.BaseFragment;
import com.ellavel.ecykr.fragment.ListFragment_main;
import com.ellavel.ecykr.fragment.PicListFragment_main;
import com.ellavel.ecykr.fragment.TestWeiboListFragment;
import com.ellavel.entity.part;
import com.utils.cache.DBHelper;

import java.util.HashMap;

/**
 * The five sections (news, pictures, reading, life, official Weibo), one fragment each, chosen by the tabs
 * at the bottom; the extra init_part (0..4) picks the first one.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/** part_sa (an article's cid) -> part name */
	public static HashMap<String, String> titlemap = new HashMap<String, String>();
	static {
		for (part p : DBHelper.getDBHelper().select("part_list", part.class, null, 0, 100))
			titlemap.put(p.part_sa, p.part_name);
	}
	static final int[] TABS = { R.id.section0, R.id.section1, R.id.section2, R.id.section3, R.id.section4 };
	final Fragment[] sections = new Fragment[TABS.length];
	Fragment current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		for (int id : TABS)
			findViewById(id).setOnClickListener(this);
		show(getIntent().getIntExtra(ListFragment_main.INIT_PART, 0));
		// A recreated activity drops, before they build their views, the sections' tabs that the manager
		// restored; show's replace drops the restored section.
		FragmentManager fm = getSupportFragmentManager();
		for (Fragment f; (f = fm.findFragmentById(R.id.second_content)) != null; fm.executePendingTransactions())
			fm.beginTransaction().remove(f).commit();
		fm.executePendingTransactions();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TABS.length; i++)
			if (TABS[i] == v.getId())
				show(i);
	}

	void show(int i) {
		if (sections[i] == null) {
			if (i == 0)
				sections[i] = ListFragment_main.newInstance("news");
			else if (i == 1)
				sections[i] = PicListFragment_main.newInstance("pic");
			else if (i == 2)
				sections[i] = ListFragment_main.newInstance("yuedu");
			else if (i == 3)
				sections[i] = ListFragment_main.newInstance("shenghuo");
			else
				sections[i] = TestWeiboListFragment.newInstance(getString(R.string.official_weibo_uid));
		}
		if (sections[i] == current)
			return;
		for (int j = 0; j < TABS.length; j++)
			findViewById(TABS[j]).setSelected(j == i);
		// replace also drops the section that the manager restored in a recreated activity
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, current = sections[i]).commit();
	}

	/** Back goes first to the section (a web tab walks its history). */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (current instanceof BaseFragment && ((BaseFragment) current).onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
