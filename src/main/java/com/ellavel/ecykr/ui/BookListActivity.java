/*
 * Lists magazines or novels depending on the type extra. zazi gives the title 杂志 and any other
 * value gives 小说, and the same type is passed to PicListFragment_xs, which fills the content area.
 * onCreate reads the extra before calling findViews and changePart, because both use it. The back
 * button finishes the activity.
 */
package com.ellavel.ecykr.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.fragment.PicListFragment_xs;
import com.ellavel.entity.Pictorial;
import com.ellavel.fragment.ListFragment;

public class BookListActivity extends FragmentActivity implements View.OnClickListener{
	ListFragment<Pictorial> m_list_frag;
	private View content;
	private String parttype;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_list);
		/*
		 * 传递过来的关键字
		 */
		parttype=this.getIntent().getStringExtra("type");
		findViews();
		// changePart ignores its view argument and uses only the fragment manager.
		changePart(content, getSupportFragmentManager());
	}
	/**
	 * 初始化布局
	 */
	private void findViews() {
		content= findViewById(R.id.content);
		TextView center= (TextView) findViewById(R.id.title_text);
		findViewById(R.id.set_back).setOnClickListener(this);
		// Any type other than zazi, novels included, gets the 小说 title.
		if(parttype.equals("zazi")){
			center.setText("杂志");
		}else{
			center.setText("小说");
		}
	}
	/**
	 * 加载列表fragment到内容区域
	 * 
	 * @param current_view
	 * @param fragmentManager
	 */
	public void changePart(View current_view, FragmentManager fragmentManager) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The fragment is created once and then reused; it replaces a fragment the manager
			// restored in a recreated activity, at once, before the restored one loads.
			if (m_list_frag == null) {
				m_list_frag = PicListFragment_xs.newInstance(parttype);
			}
			fragmentTransaction.replace(R.id.content, m_list_frag);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
	}
	@Override
	public void onClick(View currentview) {
		int id = currentview.getId();
		switch (id) {
		// Back is the only click handled here; other ids do nothing.
		case R.id.set_back:
				finish();
			break;
		default:
			break;
		}
	}
}
