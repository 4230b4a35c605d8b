/*
 * Hosts a four-tab screen whose tab labels and child contents come from the local part_list rows
 * for this fragment's part type. The first click on tab 1 is simulated during setup. Each tab
 * click slides the underline image from the previous tab toward the new one. When that 400 ms
 * animation ends, the current child in R.id.second_content is swapped for the tab's own child.
 * Children are created lazily and kept in fields, so revisiting a tab re-adds the same instance.
 * m_OldMoveView, m_Oldclick and frag hold the current underline, tab and child across all of these
 * calls.
 */
package com.ellavel.ecykr.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavel.apptime.SetApptime;
import com.ellavel.ecykr.R;
import com.ellavel.entity.part;
import com.ellavel.fragment.ListFragment;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.ImageFetcher;

import java.util.Date;
import java.util.List;

public class ListFragment_main extends BaseFragment implements View.OnClickListener {
	private static final String KEY_CONTENT = "ListFragment_main:parttype";
	public FragmentManager fragmentManager = null;
	public int m_PartSize = 4;
	LinearLayout container;
	public ImageView[] m_MoveView;
	public TextView[] m_click;

	public boolean hasAnimation = false;
	public boolean hasHome = false;
	public ImageFetcher mImageWorker;
	public static final String IMAGE_CACHE_DIR = "images";
	public int mImageThumbSize;
	public DBHelper db;

	public Fragment frag; // now fragment

	ListFragment m_list_frag_1;
	ListFragment m_list_frag_2;
	ListFragment m_list_frag_3;
	ListFragment m_list_frag_4;
	ListFragment_sj m_list_frag_sj;
	ListFragment_sj m_list_frag_zb;

	GalleryFragment_zz m_list_frag_xs;

	GalleryFragment_zz m_list_frag_zz;

	public static final String INIT_PART = "init_part";

	View main_view;

	Activity context;

	List<part> part = null;

	Handler handler = new Handler();

	private SetApptime time;

	private Date start_time;

	String parttype;

	public ListFragment_main() {
	}

	/**
	 * Keeps the type in a field rather than in fragment arguments; onSaveInstanceState and
	 * onCreateView carry it across system recreation.
	 */
	public ListFragment_main(String type) {
		parttype = type;
	}

	public static ListFragment_main newInstance(String type) {
		return new ListFragment_main(type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers,
			Bundle savedInstanceState) {
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			parttype = savedInstanceState.getString(KEY_CONTENT);
		}
		// The inflated view is built once per fragment instance and reused on later view
		// creations, so tab state and the chosen child survive.
		if (main_view == null) {
			container = new LinearLayout(getActivity());
			main_view = inflater.inflate(R.layout.main_second_list, null);
			initListFragment(getActivity(), main_view);
			container.addView(main_view);
		} else {
			container.removeAllViews();// 得到之前的containerview
			container = new LinearLayout(getActivity());// 再new一个，不然会报已经有了parent
			container.addView(main_view);// root
		}
		return container;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, parttype);
	}

	public void initSecond() {
		// Rows are queried only once; later calls keep the cached list even if the part type
		// changes.
		if (part == null) {
			DBHelper db = DBHelper.getDBHelper();
			try {
				part = db
						.select_col("part_list", part.class, "part_type='" + parttype + "'", 0, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters: listeners first, then the part rows, which initMoveView needs for the tab
	 * labels. Then the starting underline, which startSlip measures from, and finally the
	 * simulated click.
	 */
	public void initListFragment(Activity ac, View main_view) {
		context = ac;
		this.main_view = main_view;
		beginCreate();
		initSecond();
		initMoveView(m_PartSize);// value 等于首页列表的个数
		m_OldMoveView = m_MoveView[0];
		// m_Oldclick is still null here, so the click is not treated as a repeat. The slide runs
		// from tab 1 to itself with a zero offset, then shows its underline and adds the first
		// child.
		onClick(main_view.findViewById(R.id.main_part1));
	}


	/**
	 * Only four views are looked up, so indices from 4 up stay null. part must hold at least sum
	 * rows or the labelling loop throws.
	 */
	public void initMoveView(int sum) {
		m_MoveView = new ImageView[sum];
		m_click = new TextView[sum];

		m_MoveView[0] = (ImageView) main_view.findViewById(R.id.main_part1_move);
		m_MoveView[1] = (ImageView) main_view.findViewById(R.id.main_part2_move);
		m_MoveView[2] = (ImageView) main_view.findViewById(R.id.main_part3_move);
		m_MoveView[3] = (ImageView) main_view.findViewById(R.id.main_part4_move);

		m_click[0] = (TextView) main_view.findViewById(R.id.main_part1);
		m_click[1] = (TextView) main_view.findViewById(R.id.main_part2);
		m_click[2] = (TextView) main_view.findViewById(R.id.main_part3);
		m_click[3] = (TextView) main_view.findViewById(R.id.main_part4);

		for(int i=0;i<sum;i++){
			m_click[i].setText(part.get(i).part_name);
		}

	}

	public ImageView m_OldMoveView = null;
	public TextView m_Oldclick = null;

	/**
	 * Exactly one underline stays visible, and m_OldMoveView becomes the start point of the next
	 * slide.
	 */
	private void updateCurView(View current_move) {
		m_OldMoveView.setVisibility(View.INVISIBLE);// 将上一个隐藏
		current_move.setVisibility(View.VISIBLE);// 显示当前的下划线
		m_OldMoveView = (ImageView) current_move;// 更新上次
	}

	int number = 0;

	/**
	 * Moves the old underline by the difference of left edges, e.g. from left 0 to left 180 gives
	 * a 180 px slide. Because fill is off, it snaps back at the end, and updateCurView then hides
	 * it and shows the target underline. The fragment swap waits for the end of the animation.
	 */
	public void startSlip(final View current_View,
			final View current_MoveView) {
		Animation translate = new TranslateAnimation(0, current_MoveView
				.getLeft() - m_OldMoveView.getLeft(), 0, 0);
		number = current_MoveView.getLeft();
		translate.setDuration(400);
		translate.setFillAfter(false);
		translate.setFillBefore(false);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				updateCurView(current_MoveView);// 更新显示
				changePart(current_View, getFragmentManager());
			}
		});
		m_OldMoveView.startAnimation(translate);
	}

	/**
	 * Each case removes the current child and picks a cached or new child for the tab. It feeds
	 * that child the part row whose index is the tab number minus one, adds it to second_content
	 * and commits.
	 */
	public void changePart(final View current_view, FragmentManager fragmentManager) {
		FragmentTransaction fragmentTransaction;
		switch (current_view.getId()) {
		case R.id.main_part1:
			fragmentTransaction = fragmentManager.beginTransaction();
			if (frag != null)
				fragmentTransaction.remove(frag);
			if(parttype.equals("yuedu")){
				if (m_list_frag_zz == null) {
					try {
						m_list_frag_zz = GalleryFragment_zz.newInstance(part.get(0).part_sa);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				frag = m_list_frag_zz;
			}else{
				if (m_list_frag_1 == null) {
					m_list_frag_1 = ListFragment_cmn
							.newInstance(part.get(0).part_sa);
				}
				frag = m_list_frag_1;
			}

			
			fragmentTransaction.add(R.id.second_content, frag);
			fragmentTransaction.commit();
			break;
		case R.id.main_part2:
			fragmentTransaction = fragmentManager.beginTransaction();
			if (frag != null)
				fragmentTransaction.remove(frag);
			if(parttype.equals("shenghuo")){
				if (m_list_frag_sj == null) {
					m_list_frag_sj = ListFragment_sj
							.newInstance(part.get(1).part_sa);
				}
				frag = m_list_frag_sj;
			}else{
				if (m_list_frag_2 == null) {
					m_list_frag_2 = ListFragment_cmn
							.newInstance(part.get(1).part_sa);
				}
				frag = m_list_frag_2;
			}
			
			fragmentTransaction.add(R.id.second_content, frag);
			fragmentTransaction.commit();
			break;
		case R.id.main_part3:
			fragmentTransaction = fragmentManager.beginTransaction();
			if (frag != null)
				fragmentTransaction.remove(frag);
			// For "yuedu", tabs 1 and 3 use GalleryFragment_zz. For "shenghuo", tabs 2 and 3 use
			// ListFragment_sj. Every other type, and tab 4 in every case, uses ListFragment_cmn.
			if(parttype.equals("yuedu")){
				if (m_list_frag_xs == null) {
					try {
						m_list_frag_xs = GalleryFragment_zz.newInstance(part.get(2).part_sa);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				frag = m_list_frag_xs;
			}else if(parttype.equals("shenghuo")){
				if (m_list_frag_zb == null) {
					m_list_frag_zb = ListFragment_sj
							.newInstance(part.get(2).part_sa);
				}
				frag = m_list_frag_zb;
			}else{
				if (m_list_frag_3 == null) {
					m_list_frag_3 = ListFragment_cmn
							.newInstance(part.get(2).part_sa);
				}
				frag = m_list_frag_3;
			}
			
			
			fragmentTransaction.add(R.id.second_content, frag);
			fragmentTransaction.commit();
			break;
		case R.id.main_part4:
			fragmentTransaction = fragmentManager.beginTransaction();
			if (frag != null)
				fragmentTransaction.remove(frag);

			if (m_list_frag_4 == null) {
				m_list_frag_4 = ListFragment_cmn
						.newInstance(part.get(3).part_sa);
			}
			frag = m_list_frag_4;
			fragmentTransaction.add(R.id.second_content, frag);
			fragmentTransaction.commit();
			break;

		}
	}

	/**
	 * A click on the tab that is already current is ignored. Otherwise the previous tab's
	 * background is cleared before the new tab is handled.
	 */
	@Override
	public void onClick(final View current_view) {

		if (m_Oldclick != null) {
			if (m_Oldclick.getId() == current_view.getId()) {// 点击当前

				return;
			}
			m_Oldclick.setBackgroundDrawable(null);// 去掉之前的背景
		}		
		// Tabs 2 and 3 of "shenghuo" need a network connection. Without one a toast is shown and
		// the current tab, underline and child stay as they were.
		if (parttype.equals("shenghuo")	&& ((current_view.getId() == R.id.main_part2) || (current_view.getId() == R.id.main_part3))) {
			if (!Utils.isNetworkAvailable(context)) {
				Utils.showToast("当前网络连接异常，无法查看此栏目！");
			} else {
				// Recorded before the animation starts, so clicking the same tab again during the
				// slide is ignored.
				m_Oldclick = (TextView)current_view;
				if (current_view.getId() == R.id.main_part1) {// 第一个按钮被点击
					startSlip(current_view, m_MoveView[0]);
				} else if (current_view.getId() == R.id.main_part2) {// 第二个
					startSlip(current_view, m_MoveView[1]);
				} else if (current_view.getId() == R.id.main_part3) {// 第三个
					startSlip(current_view, m_MoveView[2]);
				} else if (current_view.getId() == R.id.main_part4) {// 第四个
					startSlip(current_view, m_MoveView[3]);
				}
			}
		} else {
			m_Oldclick = (TextView)current_view;
			if (current_view.getId() == R.id.main_part1) {// 第一个按钮被点击
				startSlip(current_view, m_MoveView[0]);
			} else if (current_view.getId() == R.id.main_part2) {// 第二个
				startSlip(current_view, m_MoveView[1]);
			} else if (current_view.getId() == R.id.main_part3) {// 第三个
				startSlip(current_view, m_MoveView[2]);
			} else if (current_view.getId() == R.id.main_part4) {// 第四个
				startSlip(current_view, m_MoveView[3]);
			}
		}
	}

	public void beginCreate() {
		main_view.findViewById(R.id.main_part1).setOnClickListener(this);
		main_view.findViewById(R.id.main_part2).setOnClickListener(this);
		main_view.findViewById(R.id.main_part3).setOnClickListener(this);
		main_view.findViewById(R.id.main_part4).setOnClickListener(this);
	}

	/**
	 * Only the "shenghuo" tabs 2 and 3 hold a ListFragment_sj, which can use the back key inside
	 * its web history. True means the key was consumed; false leaves it to the caller.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int id = m_Oldclick.getId();
			if (parttype.equals("shenghuo")	&& ((id == R.id.main_part2) || (id == R.id.main_part3))) {
				if (((BaseFragment) frag).onKeyDown(keyCode, event))
					return true;
			}
		}
		return false;
	}
}
