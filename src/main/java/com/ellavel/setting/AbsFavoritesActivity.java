package com.ellavel.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.R;

/**
 * Favourites: tabs main_part1..n (layout onClick btn_click) over R.id.content, each with an underline
 * image that slides from the old tab to the new one.
 */
public abstract class AbsFavoritesActivity extends FragmentActivity {
	public TextView m_Oldclick;
	public boolean hasAnimation;
	public ImageView[] m_MoveView;
	public Fragment frag;
	ImageView m_OldMoveView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorites);
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.content);
		if (restored != null) // a recreated activity builds its first tab anew
			getSupportFragmentManager().beginTransaction().remove(restored).commit();
		beginCreate();
		getSupportFragmentManager().executePendingTransactions();
	}

	public void setPartSize(int size) {
		m_MoveView = initMoveView(size);
	}

	public void setHasAnimation(boolean has) {
		hasAnimation = has;
	}

	/** Shows the new tab's part and slides its underline in from where the old one stood. */
	public void startSlip(View current_view, View current_move) {
		if (m_OldMoveView == null) {
			m_OldMoveView = m_MoveView[0];
		}
		TranslateAnimation slide = new TranslateAnimation(m_OldMoveView.getLeft() - current_move.getLeft(), 0, 0, 0);
		slide.setDuration(400);
		m_OldMoveView.setVisibility(View.INVISIBLE);
		current_move.setVisibility(View.VISIBLE);
		current_move.startAnimation(slide);
		m_OldMoveView = (ImageView) current_move;
		changePart(current_view, getSupportFragmentManager());
	}

	public abstract void btn_click(View current_view);

	public abstract ImageView[] initMoveView(int sum);

	public abstract void beginCreate();

	public abstract void changePart(View current_view, FragmentManager fragmentManager);
}
