/*
 * Routes taps on the home screen to other screens. Each of the five section views opens
 * MainActivity with a zero-based "init_part" index, and both the title-right button and
 * options-menu item 1 open SettingActivity. A list-item tap is dispatched on the item's sugfrom
 * value. An article hands the shared list over through ShareApplication.items, an image set goes
 * to ImageDetailActivity as a serializable extra, and any other value opens nothing.
 */
package com.ellavel.ecykr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ellavel.app.ShareApplication;
import com.ellavel.ecykr.R;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.ui.AbsHomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 首页activity
 */
public class HomeActivity extends AbsHomeActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Each section view maps to a fixed index: main_part1 gives 0 and main_part5 gives 4. A view
	 * with any other id is ignored.
	 */
	@Override
	public void dothings(View v) {
			if (v.getId() == R.id.main_part1) { // 跳转至MainActivity的对应栏目
						Intent i = new Intent();
						i.setClass(HomeActivity.this, MainActivity.class);
						i.putExtra("init_part", 0);
						startActivity(i);
					
			}else if (v.getId() == R.id.main_part2) { // 跳转至MainActivity的对应栏目
				Intent i = new Intent();
				i.setClass(HomeActivity.this, MainActivity.class);
				i.putExtra("init_part", 1);
				startActivity(i);
			}else if (v.getId() == R.id.main_part3) { // 跳转至MainActivity的对应栏目
				Intent i = new Intent();
				i.setClass(HomeActivity.this, MainActivity.class);
				i.putExtra("init_part", 2);
				startActivity(i);

			}else if (v.getId() == R.id.main_part4) { // 跳转至MainActivity的对应栏目
				Intent i = new Intent();
				i.setClass(HomeActivity.this, MainActivity.class);
				i.putExtra("init_part", 3);
				startActivity(i);
			}else if (v.getId() == R.id.main_part5) { // 跳转至MainActivity的对应栏目
							Intent i = new Intent();
							i.setClass(HomeActivity.this, MainActivity.class);
							i.putExtra("init_part", 4);
							startActivity(i);
				}else if (v.getId() == R.id.title_right) { // 跳转到“设置”页面
					Intent i = new Intent();
					i.setClass(HomeActivity.this, SettingActivity.class);
					startActivity(i);
				}
	}
	@Override
	public void itemClick(Listitem li, int current_index, List current_items) {
		Intent i = new Intent();
		// Only sugfrom 0 (article) and 1 (image set) start a screen.
		switch (li.sugfrom) {
		case 0:
			// The article path passes the list through a static field rather than the intent, so
			// current_index must stay valid against that shared list.
			ShareApplication.items = current_items;
			i.setClass(HomeActivity.this, ArticleActivity.class);
			i.putExtra("current_index", current_index);
			i.putExtra("item", li);
			break;
        case 1:
            i.setClass(HomeActivity.this, ImageDetailActivity.class);
            i.putExtra("current_index", current_index);
            // The item at current_index must be a PicItem, and the list itself must really be an
            // ArrayList, or these casts throw ClassCastException.
            i.putExtra("content", (PicItem) current_items.get(current_index));
            i.putExtra("items", (ArrayList) current_items);
            break;
		default:
			// Returning here skips startActivity, so an unknown sugfrom leaves the home screen
			// unchanged.
			return;
		}
		startActivity(i);
	}
	// *****************************点击menu按钮选择 功能*******************************//
	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	// Menu下，可选择设置按钮
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is added with id 1, which is the id onOptionsItemSelected matches.
		menu.add(0, 1, 0, getString(R.string.setting_title));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (1): // 跳转到“设置”页面
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
