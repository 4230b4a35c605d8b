/*
 * Hosts up to four PicListFragment tabs for one part type and switches between them with a sliding
 * indicator. The tab names and each tab's sa value come from the part_list rows whose part_type
 * matches parttype. initListFragment wires the four tab listeners, loads the parts, labels the
 * tabs and then clicks the first tab itself. A click slides the indicator from the old tab toward
 * the new one, and only when the 400 ms animation ends does it swap the visible indicator and put
 * that tab's fragment into second_content.
 */
package com.ellavel.ecykr.fragment;

import android.app.Activity;
import android.database.DatabaseUtils;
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
import com.utils.cache.DBHelper;
import com.utils.cache.ImageFetcher;

import java.util.Date;
import java.util.List;

public class PicListFragment_main extends BaseFragment implements View.OnClickListener{
	Activity context;
	private static final String KEY_CONTENT = "PicListFragment_main:parttype";
	public Fragment frag;
	/**
	 * Each tab's list is created on first selection and kept, so returning to a tab adds the same
	 * fragment instance again.
	 */
	ListFragment m_list_frag_1;  /* 列表1 */
	ListFragment m_list_frag_2;  /* 列表2 */
	ListFragment m_list_frag_3;  /* 列表3 */
	ListFragment m_list_frag_4;  /* 列表4 */
    public ImageFetcher mImageWorker;
    public DBHelper db;
	public static final String IMAGE_CACHE_DIR = "images";
	public static final String INIT_PART = "init_part";
	
	public FragmentManager fragmentManager = null;
	
	public  int mImageThumbSize;
	public ImageView m_MoveView[];
	public TextView m_click[];
	
	/**
	 * initMoveView fills exactly four slots by view id and labels them from the first four rows of
	 * part, so part_list must return at least four rows for this type.
	 */
	public int m_PartSize = 4;
	
	public boolean hasAnimation = false;
	public boolean hasHome = false; /*是否有home*/

	LinearLayout container;
	View main_view;
	private Date start_time;
	private SetApptime time;
	Handler handler = new Handler();
	List<part> part=null;
	String parttype;
	public PicListFragment_main() {
	}
	public PicListFragment_main(String type) {
		this.parttype=type;
	}
	public static PicListFragment_main newInstance(String type){
		return new PicListFragment_main(type);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			parttype = savedInstanceState.getString(KEY_CONTENT);
        }
		
		// The first call inflates and initializes the view; later calls reuse main_view.
		// removeAllViews detaches it from the old wrapper first, because a view that already has a
		// parent cannot be added to another.
		if(main_view == null){
			container=new LinearLayout(getActivity());
			main_view = inflater.inflate(R.layout.main_second_list, null);
			initListFragment(getActivity(),main_view);
			container.addView(main_view);
		}else{
			container.removeAllViews();
			container=new LinearLayout(getActivity());
			container.addView(main_view);
		}
		return container;
	}
	public void initSecond(){
		// The parts are queried once (up to 100 rows) and cached in part for later calls.
		if(part==null){
			DBHelper db = DBHelper.getDBHelper();
			try {
				part=db.select_col("part_list", part.class, "part_type="+DatabaseUtils.sqlEscapeString(String.valueOf(parttype)), 0, 100);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void initListFragment(Activity ac,View main_view){
		this.context=ac;
		this.main_view=main_view;
		
		
		// Listeners, parts and tab labels must be set before the first click. m_OldMoveView is set
		// to the first indicator because startSlip measures from it, and onClick does not return
		// early while m_Oldclick is still null.
		beginCreate();
		initSecond();
		initMoveView(m_PartSize);
		m_OldMoveView=m_MoveView[0];
		onClick(main_view.findViewById(R.id.main_part1));
	}
	
	public void initMoveView(int sum)
	{
		m_MoveView = new ImageView[sum];
		m_click=new TextView[sum];
		m_MoveView[0] = (ImageView)main_view.findViewById(R.id.main_part1_move);
		m_MoveView[1] = (ImageView)main_view.findViewById(R.id.main_part2_move);
		m_MoveView[2] = (ImageView)main_view.findViewById(R.id.main_part3_move);
		m_MoveView[3] = (ImageView)main_view.findViewById(R.id.main_part4_move);
		
		m_click[0] = (TextView)main_view.findViewById(R.id.main_part1);
		m_click[1] = (TextView)main_view.findViewById(R.id.main_part2);
		m_click[2] = (TextView)main_view.findViewById(R.id.main_part3);
		m_click[3] = (TextView)main_view.findViewById(R.id.main_part4);
		
		for(int i=0;i<sum;i++){
			m_click[i].setText(part.get(i).part_name);
		}
	}
	public ImageView m_OldMoveView = null; 
	public TextView m_Oldclick = null; 
	private void updateCurView(View current_move)
	{
		// Hides the indicator that was animated, shows the target tab's indicator, and makes the
		// target the starting point for the next slide.
		m_OldMoveView.setVisibility(View.INVISIBLE);
		current_move.setVisibility(View.VISIBLE);
		m_OldMoveView=(ImageView)current_move;
	}
	int number=0;
	
	public void startSlip(final View current_View,final View current_MoveView)
	{
		// The old indicator moves by the difference in left edges: from left 0 to a tab at left
		// 180 it slides 180 px. With no fill-after it snaps back, and onAnimationEnd then hides it
		// and shows the target, so the bar appears to move. On the first click old and new are the
		// same, so the slide is 0 px but the fragment still waits 400 ms.
		TranslateAnimation mAnima = new TranslateAnimation(0,
				current_MoveView.getLeft()-m_OldMoveView.getLeft()
                ,0, 0);// 移动，四个参数分别是水平起始位置和结束位置，以及垂直起始位置和结束位置
		number=current_MoveView.getLeft();
        mAnima.setDuration(400);// 动画时间
        mAnima.setFillAfter(false);// 设置是否保持动画结束时的位置，false表示回到原始位置(View所在的位置)
        mAnima.setFillBefore(false);
        mAnima.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationStart(Animation animation){              
            }

            public void onAnimationRepeat(Animation animation){
                
            }

            public void onAnimationEnd(Animation animation){
            	 updateCurView(current_MoveView);
                 changePart(current_View,getFragmentManager());
            }
            });
        m_OldMoveView.startAnimation(mAnima);
	}
	
	public void changePart(View current_view,FragmentManager fragmentManager){
		

		// Each case removes the shown fragment, creates this tab's list from its part_sa if
		// needed, adds it to second_content and commits.
		switch (current_view.getId()) {
		case R.id.main_part1:				
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (null != frag) {
				fragmentTransaction.remove(frag);
			}
			if (m_list_frag_1 == null) {
				m_list_frag_1 = PicListFragment.newInstance(part.get(0).part_sa);
			}
			frag = m_list_frag_1;
			fragmentTransaction.add(R.id.second_content, frag);
			fragmentTransaction.commit();
			
			break;
		case R.id.main_part2:
			FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
			if (null != frag) {
				fragmentTransaction2.remove(frag);
			}
			if (m_list_frag_2 == null) { 
				m_list_frag_2 = PicListFragment.newInstance(part.get(1).part_sa);
			}
			frag = m_list_frag_2;
			fragmentTransaction2.add(R.id.second_content, frag);
			fragmentTransaction2.commit();
			
			break;
			
		case R.id.main_part3:
			FragmentTransaction fragmentTransaction3 = fragmentManager.beginTransaction();
			if (null != frag) {
				fragmentTransaction3.remove(frag);
			}
			if (m_list_frag_3 == null) {
				try {
					m_list_frag_3 = PicListFragment.newInstance(part.get(2).part_sa);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			frag = m_list_frag_3;
			fragmentTransaction3.add(R.id.second_content, frag);
			fragmentTransaction3.commit();
			
			break;
		case R.id.main_part4:
			FragmentTransaction fragmentTransaction4 = fragmentManager.beginTransaction();
			if (null != frag) {
				fragmentTransaction4.remove(frag);
			}
			if (m_list_frag_4 == null) {
				m_list_frag_4 = PicListFragment.newInstance(part.get(3).part_sa);
			}
			frag = m_list_frag_4;
			fragmentTransaction4.add(R.id.second_content, frag);
			fragmentTransaction4.commit();
			
			break;
		}
	}
	@Override
	public void onClick(View current_view) {
		 // Clicking the tab that is already selected does nothing; otherwise the previous tab's
		 // background is cleared.
		 if (m_Oldclick != null) {
			 if (m_Oldclick.getId() == current_view.getId()) {
				return;
			}
			 m_Oldclick.setBackgroundDrawable(null);
			}
		 m_Oldclick=(TextView)current_view;
		if(current_view.getId()==R.id.main_part1){
			startSlip(current_view, m_MoveView[0]);
		}else if(current_view.getId()==R.id.main_part2){
			startSlip(current_view, m_MoveView[1]);
		}else if(current_view.getId()==R.id.main_part3){
			startSlip(current_view, m_MoveView[2]);
		}else if(current_view.getId()==R.id.main_part4){
			startSlip(current_view, m_MoveView[3]);
		}
	}
	
	public void beginCreate(){
		
		main_view.findViewById(R.id.main_part1).setOnClickListener(this);
		main_view.findViewById(R.id.main_part2).setOnClickListener(this);
		main_view.findViewById(R.id.main_part3).setOnClickListener(this);
		main_view.findViewById(R.id.main_part4).setOnClickListener(this);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is passed to the current child fragment only for the "shenghuo" type on tabs 2 and
		// 3. It returns true only when that child handles it, and false otherwise.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int id = m_Oldclick.getId();
			if(parttype.equals("shenghuo")){
				if(id == R.id.main_part2 || id == R.id.main_part3){
					if(((BaseFragment)frag).onKeyDown(keyCode,event)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	
}
