/*
 * Robolectric tests of weibo account binding, of sharing articles and pictures to weibo and
 * WeChat, and of the official timeline with a status's comments. bind writes a weibouser row
 * directly, and article opens an ArticleActivity for an item of cid zazi. share taps the share
 * button and picks a dialog item by index; item 0 leads to the Sina share screen and item 2 to a
 * WeChat request. Posts are read back from uid 10001's timeline through
 * DataSource.weilist_FromNet, and WeChat shares are read back through WXAPIFactory.lastReq.
 */
package com.ellavel.ecykr.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.ecykr.TestSupport;
import com.ellavel.ecykr.dao.Listitem_xs;
import com.ellavel.ecykr.ui.ArticleActivity;
import com.ellavel.ecykr.ui.ImageDetailActivity;
import com.ellavel.ecykr.ui.MainActivity;
import com.ellavel.ecykr.ui.PictureTest;
import com.ellavel.entity.Listitem;
import com.ellavel.weibo.WeiboInfoActivity;
import com.ellavel.weibo.WeiboItemInfor;
import com.ellavel.weibo.WeiboUserInfor;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Weibo accounts, sharing, short link, official timeline. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	/**
	 * Account rows live in this helper's weibouser table and are read back with select_one by
	 * sname.
	 */
	DBHelper db;

	@Before
	public void setUp() {
		TestSupport.server();
		db = DBHelper.getDBHelper();
		PerfHelper.setInfo("set_user", "7");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static View row(ListView lv, int i) {
		// An exact 2000 by 2000 measure and layout makes the ListView create the child views that
		// getChildAt needs. The index is shifted past the headers, so with one header, i = -1
		// returns that header.
		int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
		lv.measure(spec, spec);
		lv.layout(0, 0, 2000, 2000);
		return lv.getChildAt(i + lv.getHeaderViewsCount());
	}

	void bind(String sname, String token) {
		WeiboUserInfor u = new WeiboUserInfor();
		u.sname = sname;
		// Every bound account gets uid 10001, the uid the tests later use to query the timeline.
		u.userid = "10001";
		u.token = token;
		db.insertObject(u, "weibouser");
	}

	static ArticleActivity article(String nid) {
		Listitem li = new Listitem();
		li.nid = nid;
		li.cid = "zazi";
		li.title = "卷首语";
		li.des = "开篇";
		li.list_type = "301_601_" + nid;
		Listitem_xs book = new Listitem_xs();
		// The share text is built as book title, " > ", item title, followed by the short link
		// when one exists.
		book.title = "读者文摘";
		return Robolectric.buildActivity(ArticleActivity.class,
				new Intent().putExtra("item", li).putExtra("type", "zazi").putExtra("book", book)).setup().get();
	}

	static void share(Activity a, int which) {
		a.findViewById(R.id.article_share_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	static <T extends Activity> T start(Class<T> c, Intent started) {
		// The captured intent must target c before the activity is built from it.
		assertEquals(c.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(c, started).setup().get();
	}

	@Test
	public void accountsBindShowAndUnbind() {
		Activity a = Robolectric.buildActivity(WeiboGuanliActivity.class).setup().get();
		assertEquals("账号管理", text(a.getWindow().getDecorView(), R.id.common_title_text));
		ListView lv = (ListView) a.findViewById(R.id.wb_account_list);
		// Both rows start unbound. Confirming the dialog binds a row, and the wait ends once the
		// row's state shows the bound username.
		for (int i = 0; i < 2; i++) {
			assertEquals("未绑定", text(row(lv, i), R.id.wb_account_state));
			row(lv, i).findViewById(R.id.wb_account_btn).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			final int n = i;
			TestSupport.waitFor("row " + i + " bound", () -> "测试用户".equals(text(row(lv, n), R.id.wb_account_state)));
		}
		// Each bound account keeps uid 10001 and the token stored at binding.
		WeiboUserInfor sina = db.select_one("sina"), qq = db.select_one("qq");
		assertEquals("10001", sina.userid);
		assertEquals("stub-sina-token", sina.token);
		assertEquals("stub-qq-token", qq.token);
		assertEquals("解除绑定", text(row(lv, 1), R.id.wb_account_btn));

		// Unbinding needs no confirmation: the sina row remains but loses its userid, while the qq
		// row stays bound.
		row(lv, 0).findViewById(R.id.wb_account_btn).performClick();
		assertNull(db.select_one("sina").userid);
		assertEquals("未绑定", text(row(lv, 0), R.id.wb_account_state));
		assertEquals("测试用户", text(row(lv, 1), R.id.wb_account_state));
	}

	@Test
	public void articleSharedToSinaIsPostedAndToWeixinLeavesThroughTheSdk() throws Exception {
		bind("sina", "stub-sina-token");
		ArticleActivity a = article("701");
		// The share text needs the short link, which is filled in after the screen opens, so the
		// test waits until shortID is not empty.
		TestSupport.waitFor("short link", () -> !a.shortID.isEmpty());
		share(a, 0);
		Activity f = start(WeibofenxiangActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("新浪微博", text(f.getWindow().getDecorView(), R.id.common_title_text));
		String status = "读者文摘 > 卷首语 http://s.example/701";
		assertEquals(status, text(f.getWindow().getDecorView(), R.id.wb_share_edit));
		f.findViewById(R.id.wb_share_send).performClick();
		TestSupport.waitFor("posted", f::isFinishing);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// The posted status is expected as the first entry of uid 10001's timeline, with an empty
		// thumbnail for an article share.
		WeiboItemInfor s = (WeiboItemInfor) DataSource.weilist_FromNet(
				"https://api.weibo.com/2/statuses/user_timeline.json?source=K&uid=", "10001", 0, 5).list.get(0);
		assertEquals(status, s.getText());
		assertEquals("", s.getThumbnail_pic());

		// Clearing the last request lets the wait see a new one. The WeChat message takes the
		// short link as its page, the share text without the link as its title, and the item's des
		// as its description.
		WXAPIFactory.lastReq = null;
		share(a, 2);
		TestSupport.waitFor("weixin request", () -> WXAPIFactory.lastReq != null);
		WXMediaMessage m = WXAPIFactory.lastReq.message;
		assertEquals("http://s.example/701", m.mediaObject.webpageUrl);
		assertEquals("读者文摘 > 卷首语", m.title);
		assertEquals("开篇", m.description);
	}

	@Test
	public void pictureSharedToSinaIsPostedWithThePicture() throws Exception {
		bind("sina", "stub-sina-token");
		ImageDetailActivity d = PictureTest.start(ImageDetailActivity.class,
				new Intent().putExtra("content", PictureTest.item("201", "meitu", "雪后故宫", "1")));
		PictureTest.until("pictures", () -> d.mPager.getVisibility() == View.VISIBLE);
		d.findViewById(R.id.draw_forward).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity f = start(WeibofenxiangActivity.class, shadowOf(d).getNextStartedActivity());
		f.findViewById(R.id.wb_share_send).performClick();
		TestSupport.waitFor("posted", f::isFinishing);
		WeiboItemInfor s = (WeiboItemInfor) DataSource.weilist_FromNet(
				"https://api.weibo.com/2/statuses/user_timeline.json?source=K&uid=", "10001", 0, 5).list.get(0);
		// With the pager on its first page, the posted text is the group title and the attached
		// middle picture is the first picture's URL.
		assertEquals("雪后故宫 http://cms.example/uploads/201_1.jpg", s.getText() + " " + s.getBmiddle_pic());
	}

	@Test
	public void unboundRefusedOfflineAndLinklessSharesAreReported() {
		// The nid "nosuch" gets no short link, so the share text has no link appended.
		ArticleActivity a = article("nosuch");
		share(a, 1);
		Activity f = start(WeibofenxiangActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("读者文摘 > 卷首语", text(f.getWindow().getDecorView(), R.id.wb_share_edit));
		f.findViewById(R.id.wb_share_send).performClick();
		// With no account bound, send shows a toast and opens the account screen instead of
		// posting.
		assertEquals("请先绑定微博账号", ShadowToast.getTextOfLatestToast());
		assertEquals(com.ellavel.weibo.WeiboGuanliActivity.class.getName(),
				shadowOf(f).getNextStartedActivity().getComponent().getClassName());

		bind("qq", "expired");
		// With an account whose token is "expired", the send fails and the screen stays open.
		f.findViewById(R.id.wb_share_send).performClick();
		TestSupport.waitFor("refused", () -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(f.isFinishing());

		WXAPIFactory.lastReq = null;
		share(a, 2);
		// Without a short link, the WeChat share stops with an error toast and no request is made.
		TestSupport.waitFor("no short link", () -> "资源获取失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(WXAPIFactory.lastReq);

		shadowOf((ConnectivityManager) f.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, send stops at the network check. The account-screen intent was already taken
		// above, so a null here shows that nothing new was started.
		f.findViewById(R.id.wb_share_send).performClick();
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(f).getNextStartedActivity());
	}

	@Test
	public void officialTimelineAndAStatusWithItsComments() {
		// init_part 4 opens the official timeline.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("init_part", 4)).setup().get();
		ListView lv = (ListView) m.findViewById(R.id.infomationlist);
		TestSupport.waitFor("timeline", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 4);
		// Row 1 is a retweet, with the original status and its picture shown; row 2 is a plain
		// status, with both of those hidden.
		View rt = row(lv, 1), plain = row(lv, 2);
		assertEquals("官方微博", text(rt, R.id.wb_user_name));
		assertEquals("转发：地铁新线今日开通", text(rt, R.id.wb_text));
		assertEquals(View.VISIBLE, rt.findViewById(R.id.myimageview).getVisibility());
		assertEquals("新闻速递", text(rt, R.id.wb_zf_username));
		assertEquals("地铁三条新线今日试运营。", text(rt, R.id.wb_status));
		assertEquals("2", text(rt, R.id.wb_pinglun_count));
		assertEquals("0", text(rt, R.id.wb_zhuanfa_count));
		assertEquals("来自微博 weibo.com", text(rt, R.id.wb_source));
		assertEquals("早安，今天有雪。", text(plain, R.id.wb_text));
		assertEquals(View.GONE, plain.findViewById(R.id.myimageview).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.wv_retweeted).getVisibility());

		// The clicked position must count the header rows, as ListView positions do. The status
		// screen is opened for the sina account.
		lv.performItemClick(rt, 1 + lv.getHeaderViewsCount(), 0);
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals("sina", it.getStringExtra("sname"));
		Activity info = start(WeiboInfoActivity.class, it);
		ListView cl = (ListView) info.findViewById(R.id.wb_comment_list);
		// The status sits in the comment list's header, reached with index -1, and is shown before
		// its three comments load.
		assertEquals("新闻速递", text(row(cl, -1), R.id.wb_zf_username));
		TestSupport.waitFor("comments", () -> cl.getAdapter().getCount() == 3);
		assertEquals("通勤族", text(row(cl, 0), R.id.wb_commenter_name));
		assertEquals("终于等到了", text(row(cl, 0), R.id.wb_comment));
	}
}
