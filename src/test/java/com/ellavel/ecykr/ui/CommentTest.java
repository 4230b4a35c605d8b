/*
 * Robolectric tests of the article comments screen and the comment posting screen. Both activities
 * start with the same extras from of: the article id and type "article". post types into the
 * posting screen's edit field and presses send. The tests then check the count text, the list
 * fragment's adapter rows, the latest toast and whether the activity is finishing, waiting through
 * TestSupport.waitFor for anything that completes later.
 */
package com.ellavel.ecykr.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ellavel.ecykr.R;
import com.ellavel.ecykr.TestSupport;
import com.ellavel.ecykr.fragment.CommentListFragment;
import com.ellavel.entity.Items;
import com.ellavel.weibo.WeiboUserInfor;
import com.utils.cache.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	@Before
	public void setUp() {
		TestSupport.server();
	}

	static Intent of(String id) {
		return new Intent().putExtra("id", id).putExtra("type", "article");
	}

	static ArticleCommentsActivity comments(String id) {
		// setup() takes the activity through create, start and resume, so its views and the list
		// fragment exist on return.
		return Robolectric.buildActivity(ArticleCommentsActivity.class, of(id)).setup().get();
	}

	static CommentListFragment list(ArticleCommentsActivity a) {
		// The comments list lives in the fragment placed in R.id.content, and its adapter stays
		// null until the rows have loaded.
		return (CommentListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static CommentActivity post(String id, String text) {
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class, of(id)).setup().get();
		// The text goes straight into the activity's mEditText field before send is pressed, so
		// the send handler reads it from there.
		a.mEditText.setText(text);
		a.findViewById(R.id.send_btn).performClick();
		return a;
	}

	@Test
	public void commentsShowTheCountAndListAndOpenPosting() {
		ArticleCommentsActivity a = comments("100");
		TextView how = a.findViewById(R.id.how_comments);
		TestSupport.waitFor("count", () -> how.getText().toString().equals("2条"));
		TestSupport.waitFor("list", () -> list(a).list_adapter != null);
		assertEquals(2, list(a).list_adapter.getCount());
		assertEquals("保供辛苦了", ((Items) list(a).list_adapter.getItem(0)).des);
		a.findViewById(R.id.article_comment_img).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName() + " 100 article",
				it.getComponent().getClassName() + " " + it.getStringExtra("id") + " " + it.getStringExtra("type"));
	}

	@Test
	public void postedCommentsShowUnderTheClientOrTheBoundAccount() {
		CommentActivity a = post("102", "雪景很美");
		// The counter shows how many characters are still allowed: four typed characters leave
		// 136, which fits the 140 limit that refusedComments probes with 141.
		assertEquals("136", ((TextView) a.findViewById(R.id.zishu_textView)).getText().toString());
		TestSupport.waitFor("sent", a::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		WeiboUserInfor u = new WeiboUserInfor();
		u.sname = "qq";
		u.userid = "10001";
		u.username = "测试用户";
		// From here on a weibouser row exists, so the next post goes out under that account's
		// username.
		DBHelper.getDBHelper().insertObject(u, "weibouser");
		TestSupport.waitFor("sent", post("102", "路滑慢行")::isFinishing);

		ArticleCommentsActivity c = comments("102");
		TestSupport.waitFor("list", () -> list(c).list_adapter != null);
		Items r0 = (Items) list(c).list_adapter.getItem(0), r1 = (Items) list(c).list_adapter.getItem(1);
		// Row 0 is the later post, under the bound username; row 1 is the earlier one, under the
		// client label.
		assertEquals("测试用户 路滑慢行 android客户端 雪景很美", r0.title + " " + r0.des + " " + r1.title + " " + r1.des);
	}

	@Test
	public void theCountFollowsAReloadAfterPosting() {
		ArticleCommentsActivity a = comments("104");
		TextView how = a.findViewById(R.id.how_comments);
		TestSupport.waitFor("list", () -> list(a).list_adapter != null);
		comments("100"); // another article's comments opened meanwhile
		TestSupport.waitFor("sent", post("104", "路况如何")::isFinishing);
		// Clicking the view built for position 0 must reload article 104. Its count then shows the
		// one comment just posted, even though article 100's screen was opened last.
		list(a).listview.getAdapter().getView(0, null, list(a).listview).performClick();
		TestSupport.waitFor("new count", () -> how.getText().toString().equals("1条"));
	}

	@Test
	public void refusedComments() {
		assertEquals("内容不能为空", tryPost(""));
		assertEquals("字数不能超过140个字，请编辑后再发送", tryPost("长".repeat(141)));

		// Whitespace passes the local checks, but the send is refused and the screen stays open.
		CommentActivity a = post("103", "   ");
		TestSupport.waitFor("refusal", () -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("网络不可用，请检查网络", tryPost("有网吗"));
	}

	/**
	 * Every refusal must leave the screen open with the typed text intact. The latest toast is
	 * returned so the caller can compare the message.
	 */
	static String tryPost(String text) {
		CommentActivity a = post("103", text);
		assertFalse(a.isFinishing());
		assertEquals(text, ((EditText) a.findViewById(R.id.comment_article)).getText().toString());
		return ShadowToast.getTextOfLatestToast();
	}
}
