/*
 * Shows favorites in four tabs built on AbsFavoritesActivity: articles, pictures, magazines and
 * novels. beginCreate sets four parts, turns animation on and selects the first tab. btn_click
 * ignores a repeat click on the current tab and records the new one in m_Oldclick. It then
 * switches content directly or starts a slide to the matching m_MoveView indicator. changePart
 * removes the fragment held in frag, adds the chosen tab's fragment and stores it in frag; each
 * tab's list fragment is created on first use and reused afterwards.
 */
package com.ellavel.ecykr.ui;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.fragment.ListFragment_cmn;
import com.ellavel.ecykr.fragment.PicListFragment;
import com.ellavel.ecykr.fragment.PicListFragment_xs;
import com.ellavel.fragment.ListFragment;
import com.ellavel.setting.AbsFavoritesActivity;

/*
 * activity 放置动画所要显示的frame
 */
public class FavoritesActivity extends AbsFavoritesActivity {
	ListFragment m_list_frag_1  ,m_list_frag_2 ,m_list_frag_3,m_list_frag_4;

	@Override
	public void btn_click(View current_view) {
		// Ids are compared, so tapping the tab that is already selected runs no transaction.
		if (m_Oldclick != null && m_Oldclick.getId() == current_view.getId()) {
			return;
		}
		m_Oldclick = (TextView) current_view;
		if (hasAnimation == false) {
			changePart(current_view, getSupportFragmentManager());
		} else {
			switch (current_view.getId()) {
			case R.id.main_part1:
				startSlip(current_view, m_MoveView[0]);
				break;
			case R.id.main_part2:
				startSlip(current_view, m_MoveView[1]);
				break;
			case R.id.main_part3:
				startSlip(current_view, m_MoveView[2]);
				break;
			case R.id.main_part4:
				startSlip(current_view, m_MoveView[3]);
				break;
			}
		}
	}

	@Override
	public ImageView[] initMoveView(int sum) {
		// sum must be at least 4, since the four indicators fill slots 0–3 in tab order.
		ImageView m_MoveView[] = new ImageView[sum];
		m_MoveView[0] = (ImageView) findViewById(R.id.main_part1_move);
		m_MoveView[1] = (ImageView) findViewById(R.id.main_part2_move);
		m_MoveView[2] = (ImageView) findViewById(R.id.main_part3_move);
		m_MoveView[3] = (ImageView) findViewById(R.id.main_part4_move);
		return m_MoveView;
	}

	@Override
	public void beginCreate() {
		setPartSize(4);
		setHasAnimation(true);
		btn_click(findViewById(R.id.main_part1));
	}

	@Override
	public void changePart(View current_view, FragmentManager fragmentManager) {
		//收藏分为文章、图片、杂志和小说四部分
		switch (current_view.getId()) {
		case R.id.main_part1:
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (m_list_frag_1 == null) {
				// Each tab passes its own argument string; parts 3 and 4 share the book_list_fav#
				// prefix and differ only in zazi or xiaoshuo.
				m_list_frag_1 = ListFragment_cmn.newInstance ("AbsFavoritesActivitylistitemfa");
			}
			// Removing the old fragment and adding the new one in one transaction leaves a single
			// list in R.id.content once it runs.
			if(frag!=null){
				fragmentTransaction.remove(frag);
			}
			frag = m_list_frag_1;
			// add is used rather than replace, so a cached fragment is added back as the same
			// instance after its earlier removal.
			fragmentTransaction.add(R.id.content, frag);
			fragmentTransaction.commit();
			break;
		case R.id.main_part2:
			FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
			if(frag!=null){
				fragmentTransaction2.remove(frag);
			}
			if (m_list_frag_2 == null) {
				m_list_frag_2 = PicListFragment.newInstance("AbsFavoritesActivitylistitempicfa");
			}
			frag = m_list_frag_2;
			fragmentTransaction2.add(R.id.content, frag);
			fragmentTransaction2.commit();
			break;
		case R.id.main_part3:
			FragmentTransaction fragmentTransaction3 = fragmentManager.beginTransaction();
			if(frag!=null){
				fragmentTransaction3.remove(frag);
			}
			if (m_list_frag_3 == null) {
				m_list_frag_3 = PicListFragment_xs.newInstance("AbsFavoritesActivitybook_list_fav#"+"zazi");
			}
			frag = m_list_frag_3;
			fragmentTransaction3.add(R.id.content, frag);
			fragmentTransaction3.commit();
			break;
		case R.id.main_part4:
			FragmentTransaction fragmentTransaction4 = fragmentManager.beginTransaction();
			if(frag!=null){
				fragmentTransaction4.remove(frag);
			}
			if (m_list_frag_4 == null) {
				m_list_frag_4 = PicListFragment_xs.newInstance("AbsFavoritesActivitybook_list_fav#"+"xiaoshuo");
			}
			frag = m_list_frag_4;
			fragmentTransaction4.add(R.id.content, frag);
			fragmentTransaction4.commit();
			break;
		}

	}


}
