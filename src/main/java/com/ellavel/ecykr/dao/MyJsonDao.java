/*
 * Fetches JSON text through JsonDao.getInfo, parses it with org.json into list, chapter and
 * picture items, caches those items in local tables through DBHelper and returns them wrapped in a
 * Data holder. Most methods follow the same order: fetch, parse the array, clear the old cached
 * rows for the category, build the items one by one, then insert them all in one call. Clearing
 * happens only when the array is non-empty, so an empty response keeps the old cache. Straight
 * single quotes in most text fields become a typographic quote before storage. getJsonPicManhua
 * reuses getZazhiJsonString, and getSjzbUrl writes two URLs to preferences instead of a table.
 */
package com.ellavel.ecykr.dao;

import com.ellavel.dao.DataSource;
import com.ellavel.dao.JsonDao;
import com.ellavel.ecykr.utils.FormatUtils;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.PicListItem;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对后台传送过来的数据进行解析成需要的数据对象
 */
public class MyJsonDao {
    public static String init_url = "/default_cover.php";

    /**
     * 读取数据缓存列表操作
     */
    public static Data getJsonString(String url, String cid, boolean isfirstload) throws Exception {
        // Builds an optional head item from "head" plus one item per element of "list" for
        // category cid. The head goes to listitemhead and d.obj, and the list items go to
        // listitemarticle and d.list.
        DBHelper db = DBHelper.getDBHelper();
        String strs = JsonDao.getInfo(url);
        JSONObject obj1 = new JSONObject(strs);
        // getJSONArray throws when "list" is absent, so such a response fails the call before any
        // cached rows are deleted.
        JSONArray json = obj1.getJSONArray("list");
        Data d = new Data();
        ArrayList<Listitem> al = new ArrayList<Listitem>();
        int count = json.length();
        // Rows are deleted only on a first load that returned items. A first load with zero items
        // keeps the previous cache, and later pages (isfirstload false) add to what is stored.
        if (isfirstload && count > 0) {
            DataSource.delete("listitemhead", "cid=?", new String[]{cid});
            DataSource.delete("listitemarticle", "cid=?", new String[]{cid});
        }
        // A missing or malformed "head" only prints a stack trace. d.obj then stays unset and
        // parsing of "list" still runs.
        try {
            JSONObject head = obj1.getJSONObject("head");
            Listitem head1 = new Listitem();
            head1.cid = cid;
            head1.nid = head.getString("id");
            head1.title = head.getString("title").replaceAll("'", "‘");
            try {
                head1.icon = head.getString("icon");
            } catch (Exception ex) {
                // 头条图标可选
            }
            if (head.has("comment_totals")) {
                head1.other = head.getString("comment_totals");
            }
            // getMark runs after every field is filled, so whatever it sets sees the final values
            // before the insert.
            head1.getMark();
            head1.ishead = "true";
            d.obj = head1;
            db.insertObject(head1, "listitemhead");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < count; i++) {
            Listitem o = new Listitem();
            JSONObject obj = json.getJSONObject(i);
            o.cid = cid;
            o.nid = obj.getString("id");
            o.title = obj.getString("title").replaceAll("'", "‘");
            if (obj.has("des")) {
                o.des = obj.getString("des").replaceAll("'", "‘");
            }
            // "pubdate" wins over "adddate". With neither key, u_date keeps its default.
            if (obj.has("pubdate")) {
                o.u_date = obj.getString("pubdate");
            } else if (obj.has("adddate")) {
                o.u_date = obj.getString("adddate");
            }
            if (obj.has("icon")) {
                o.icon = obj.getString("icon");
            }
            if (obj.has("author")) {
                o.author = obj.getString("author").replaceAll("'", "‘");
            }
            if (obj.has("comment_totals")) {
                o.other = obj.getString("comment_totals");
            }
            // These checks run after the general ones, so for "huodong" the location replaces the
            // author and start_time replaces the date chosen above.
            if (cid.equals("huodong")) {
                if (obj.has("location")) {
                    o.author = obj.getString("location").replaceAll("'", "‘");
                }
                if (obj.has("start_time")) {
                    o.u_date = obj.getString("start_time");
                }
            }
            o.getMark();
            al.add(o);
        }
        d.list = al;
        // One insert after the loop means an element missing "id" or "title" throws before
        // anything from this response is stored, even though the old rows may already be deleted.
        db.insert(al, "listitemarticle", Listitem.class);
        return d;
    }

    /**
     * 读取数据缓存列表操作
     */
    public static Data getZazhiJsonString(String url, String cid, boolean isfirstload, boolean ishead) throws Exception {
        // Works like getJsonString but builds Listitem_xs items with no head item. It writes to
        // book_head when ishead is true and to book_list otherwise.
        DBHelper db = DBHelper.getDBHelper();
        String strs = JsonDao.getInfo(url);
        JSONObject obj1 = new JSONObject(strs);
        JSONArray json = obj1.getJSONArray("list");
        Data d = new Data();
        ArrayList<Listitem_xs> al = new ArrayList<>();
        int count = json.length();
        String tablename = "book_list";
        if (ishead) {
            tablename = "book_head";
        }
        // Rows for cid are cleared in whichever table was chosen above, under the same first-load,
        // non-empty rule as getJsonString.
        if (isfirstload && count > 0) {
            if (ishead) {
                DataSource.delete(tablename, "cid=?", new String[]{cid});
            } else {
                DataSource.delete(tablename, "cid=?", new String[]{cid});
            }
        }

        for (int i = 0; i < count; i++) {
            Listitem_xs o = new Listitem_xs();
            JSONObject obj = json.getJSONObject(i);
            o.cid = cid;
            o.nid = obj.getString("id");
            o.title = obj.getString("title").replaceAll("'", "‘");
            if (obj.has("des")) {
                o.des = obj.getString("des").replaceAll("'", "‘");
            }
            if (obj.has("update")) {
                o.u_date = obj.getString("update");
            } else if (obj.has("adddate")) {
                o.u_date = obj.getString("adddate");
            }
            if (obj.has("icon")) {
                o.icon = obj.getString("icon");
            }
            if (obj.has("author")) {
                o.author = obj.getString("author").replaceAll("'", "‘");
            }
            // For cid "zazi" the status text is kept as sent. For other categories it is read as
            // an int: 0 becomes 连载中 and any other number becomes 完结. A non-numeric value throws
            // and aborts the call.
            if (obj.has("status")) {
                if (cid.equals("zazi")) {
                    o.status = obj.getString("status").replaceAll("'", "‘");
                } else if (obj.getInt("status") == 0) {
                    o.status = "连载中";
                } else {
                    o.status = "完结";
                }
            }
            if (obj.has("type")) {
                o.type = obj.getString("type").replaceAll("'", "‘");
            }
            if (obj.has("keyword")) {
                o.keyword = obj.getString("keyword").replaceAll("'", "‘");
            }
            // The isNull check skips a JSON null, so only real values reach other.
            if (obj.has("comment_totals") && !obj.isNull("comment_totals")) {
                o.other = obj.getString("comment_totals");
            }
            o.getMark();
            al.add(o);
        }
        d.list = al;
        db.insert(al, tablename, Listitem_xs.class);
        return d;
    }

    /**
     * 从网络上读取书籍章节列表
     */
    public static Data listBooksByNet(String url, String type, String bookid) throws Exception {
        // bookid is appended to url. Each element of "list" is a group with its own nested "list"
        // of children, stored in book_group and book_child.
        DBHelper db = DBHelper.getDBHelper();
        String strs = JsonDao.getInfo(url + bookid);
        JSONObject json = new JSONObject(strs);
        JSONArray jsonGroup = json.getJSONArray("list");
        Data d = new Data();
        List<BookItems> group = new ArrayList<>();
        List<BookItems> group1 = new ArrayList<>();
        ArrayList<PicItem> picItems = new ArrayList<>();
        List<List<BookItems>> child = new ArrayList<>();
        int count = jsonGroup.length();
        if (count > 0) {
            // Deletion is scoped by both book_id and other=type, which matches the o.other = type
            // set on every stored row below. Other types of the same book keep their rows.
            DataSource.delete("book_group", "book_id=? and other=?", new String[]{bookid, type});
            DataSource.delete("book_child", "book_id=? and other=?", new String[]{bookid, type});
        }
        for (int i = 0; i < count; i++) {
            BookItems o = new BookItems();
            JSONObject obj = jsonGroup.getJSONObject(i);
            o.book_id = bookid;
            o.nid = obj.getString("id");
            o.title = obj.getString("title").replaceAll("'", "‘");
            if (obj.has("des")) {
                o.des = obj.getString("des").replaceAll("'", "‘");
            }
            if (obj.has("icon")) {
                o.icon = obj.getString("icon");
            }
            // When "section" is present, the title is prefixed with the text FormatUtils builds
            // from the section number and FORMAT_ZHANG.
            if (obj.has("section")) {
                o.section = obj.getInt("section");
                o.title = FormatUtils.getString(o.section, FormatUtils.FORMAT_ZHANG) + o.title;
            }
            o.other = type;
            o.getMarkZh();
            // group collects every parsed group and is what gets stored. group1 receives a group
            // only after its children are stored, so d.list and the child lists in d.obj stay
            // index-aligned.
            group.add(o);
            // A group whose "list" is missing or fails partway is left out of the returned data
            // and its children are not saved, but the group itself is still stored in book_group.
            try {
                JSONArray jsonChild = obj.getJSONArray("list");

                List<BookItems> child_one = new ArrayList<>();
                for (int j = 0; j < jsonChild.length(); j++) {
                    BookItems o1 = new BookItems();
                    PicItem p1 = new PicItem();
                    JSONObject obj1 = jsonChild.getJSONObject(j);
                    o1.book_id = bookid;
                    o1.nid = obj1.getString("id");
                    if (obj1.has("title")) {
                        o1.title = obj1.getString("title").replaceAll("'", "‘");
                    }
                    if (obj1.has("des")) {
                        o1.des = obj1.getString("des").replaceAll("'", "‘");
                    }
                    if (obj1.has("icon")) {
                        o1.icon = obj1.getString("icon");
                    }
                    if (obj1.has("order")) {
                        o1.section = obj1.getInt("order");
                    }
                    if (obj1.has("comment_totals") && !obj1.isNull("comment_totals")) {
                        o1.comment_totals = obj1.getInt("comment_totals");
                    }
                    // The child's cid holds the parent group's nid, which links child rows to
                    // their group.
                    o1.cid = o.nid;
                    o1.other = type;
                    o1.getMarkZh();
                    child_one.add(o1);
                    // For "manhua" a PicItem is also built per child. For type "manhua", bookid
                    // "12", group "3", child "45" and 7 comments, n_mark is "manhua45" and other
                    // is "manhua_12_3_45_7".
                    if (type.equals("manhua")) {
                        p1.c_id = o1.c_id;
                        p1.nid = o1.nid;
                        p1.title = o1.title;
                        p1.icon = o1.icon;
                        p1.cid = type;
                        p1.n_mark = type + o1.nid;
                        p1.other = type + "_" + bookid + "_" + o.nid + "_" + o1.nid + "_" + o1.comment_totals;
                        picItems.add(p1);
                    }
                }
                if (child_one.size() > 0) {
                    db.insert(child_one, "book_child", BookItems.class);
                    child.add(child_one);
                    group1.add(o);
                }
            } catch (Exception ex) {
                // 没有子列表的分组跳过
            }
        }
        d.obj = child;
        d.list = group1;
        if (type.equals("manhua")) {
            d.obj1 = picItems;
        }
        // Groups are inserted after the loop, so children are written before their groups.
        db.insert(group, "book_group", BookItems.class);
        return d;
    }

    /**
     * 读取数据缓存列表操作
     */
    public static Data getJsonPic(String url, String cid, boolean isfirstload) throws Exception {
        // Items take their id from "gid". "title" and "icon" are required, and a missing one
        // throws.
        DBHelper db = DBHelper.getDBHelper();
        String strs = JsonDao.getInfo(url);
        JSONObject obj = new JSONObject(strs);
        JSONArray json = obj.getJSONArray("list");
        ArrayList<PicItem> al = new ArrayList<>();
        int count = json.length();
        Data d = new Data();
        if (isfirstload && count > 0) {
            // Only listitempic rows for this cid are cleared, under the same first-load, non-empty
            // rule.
            DataSource.delete("listitempic", "cid=?", new String[]{cid});
        }
        for (int i = 0; i < count; i++) {
            PicItem o = new PicItem();
            JSONObject obj1 = json.getJSONObject(i);
            o.nid = obj1.getString("gid");
            o.title = obj1.getString("title").replaceAll("'", "‘"); // 图组标题
            o.icon = obj1.getString("icon");
            if (obj1.has("des")) {
                o.des = obj1.getString("des");
            }
            if (obj1.has("comment_totals")) {
                o.other = obj1.getString("comment_totals"); // 总评论数
            }
            o.cid = cid;
            o.getMark();
            al.add(o);
        }
        d.list = al;
        db.insert(al, "listitempic", PicItem.class);
        return d;
    }

    /**
     * 读取数据缓存列表操作
     */
    public static Data getJsonPicManhua(String url, String cid, boolean isfirstload) throws Exception {
        // Fetching, clearing and storage are delegated to getZazhiJsonString with ishead false, so
        // rows land in book_list. The fields are then copied into PicItem objects, and the source
        // Data is kept in picData.obj.
        Data data = getZazhiJsonString(url, cid, isfirstload, false);
        List<Listitem_xs> xsList = data.list;
        List<PicItem> picList = new ArrayList<>();
        for (Listitem_xs obj : xsList) {
            PicItem o = new PicItem();
            o.nid = obj.nid; // 图组id
            o.title = obj.title; // 图组标题
            o.icon = obj.icon;
            // n_mark is copied from the source item instead of being set again through getMark.
            o.n_mark = obj.n_mark;
            o.des = obj.des;
            o.cid = cid;
            o.other = obj.other; // 总评论数
            picList.add(o);
        }
        Data picData = new Data();
        picData.list = picList;
        picData.obj = data;
        return picData;
    }

    /**
     * 读取数据缓存列表操作
     */
    public static ArrayList getJsonString_pic(String url, String cid) throws Exception {
        // This response is a bare JSON array rather than an object with "list". Every item gets
        // nid = cid, no cached rows are deleted first, and the raw list is returned instead of a
        // Data holder.
        DBHelper db = DBHelper.getDBHelper();
        String strs = JsonDao.getInfo(url);
        JSONArray json = new JSONArray(strs);
        ArrayList al = new ArrayList();
        int count = json.length();
        for (int i = 0; i < count; i++) {
            PicListItem o = new PicListItem();
            JSONObject obj = json.getJSONObject(i);
            o.nid = cid;
            if (obj.has("des")) {
                o.des = obj.getString("des").replaceAll("'", "‘");
            }
            o.icon = obj.getString("icon");
            o.author = "";
            if (obj.has("author")) {
                o.author = obj.getString("author").replaceAll("'", "‘");
            }
            o.title = obj.getString("title").replaceAll("'", "‘");
            if (obj.has("comment_totals")) {
                // The comment count is appended to the author with " _". Author "Li" with 12
                // comments gives "Li _12", and no author gives " _12".
                o.author = o.author + " _" + obj.getString("comment_totals");
            }
            // n_mark joins the icon URL and cid, so the same icon under two cids yields two
            // distinct marks.
            o.n_mark = o.icon + cid;
            // A field whose text is exactly the word null is cleared. Author only matches when no
            // comment count was appended.
            if (o.title != null && "null".equals(o.title)) {// 兼容处理
                o.title = "";
            }
            if (o.des != null && "null".equals(o.des)) {// 兼容处理
                o.des = "";
            }
            if (o.author != null && "null".equals(o.author)) {// 兼容处理
                o.author = "";
            }
            al.add(o);
        }
        db.insert(al, "listitempicitem", PicListItem.class);
        return al;
    }


    /**
     * 首页内容处理
     */
    public static Data getJsonHomeString(String url, boolean isfirstload) throws Exception {
        DBHelper db = DBHelper.getDBHelper();
        String strs = JsonDao.getInfo(url);
        // Any response containing 无 anywhere returns null before parsing, so callers must handle a
        // null Data. This is a substring test, so the character inside any field also triggers it.
        if (strs.indexOf("无") != -1) {
            return null;
        }
        JSONArray json = new JSONArray(strs);
        Data d = new Data();
        ArrayList<Listitem> al = new ArrayList<>();
        int count = json.length();
        if (count > 0 && isfirstload) {
            // The whole listitemhome table is cleared, with no category filter.
            DataSource.delete("listitemhome", null, null);
        }
        for (int i = 0; i < count; i++) {
            Listitem o = new Listitem();
            JSONObject obj = json.getJSONObject(i);
            o.nid = obj.getString("id");
            o.title = obj.getString("title").replaceAll("'", "‘");
            // "des", "icon" and "adddate" are required here. A missing one throws and stops the
            // whole response from being stored.
            o.des = obj.getString("des").replaceAll("'", "‘");
            o.icon = obj.getString("icon");
            o.u_date = obj.getString("adddate");
            if (obj.has("sugfrom")) {
                o.sugfrom = obj.getInt("sugfrom");
            }
            if (obj.has("author")) {
                o.author = obj.getString("author").replaceAll("'", "‘");
            }
            if (obj.has("comment_totals") && !obj.isNull("comment_totals")) {
                o.other = obj.getString("comment_totals");
            }
            o.getMark();
            al.add(o);
        }
        d.list = al;
        db.insert(al, "listitemhome", Listitem.class);
        return d;
    }

    /**
     * 读取书籍、周边地址并保存
     */
    public static void getSjzbUrl(String url) throws Exception {
        // Only keys present in the response overwrite the stored values. A missing "sj" or "zk"
        // leaves the previous preference unchanged.
        String strs = JsonDao.getInfo(url);
        JSONObject json = new JSONObject(strs);
        if (json.has("sj")) {
            PerfHelper.setInfo("shenghuo_shuji_url", json.getString("sj"));
        }
        if (json.has("zk")) {
            PerfHelper.setInfo("shenghuo_zhoubian_url", json.getString("zk"));
        }
    }
}
