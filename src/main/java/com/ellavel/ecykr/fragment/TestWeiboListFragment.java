/*
 * Lists short social-media status posts with author, time, text, optional thumbnail and an
 * optional reposted post, all fetched from a remote timeline service. Pages arrive through
 * getDataFromNet; update() builds the adapter on the first load and appends on later ones. It then
 * sends message 2 or 6 to this class's handler, which hides or restores the list footer.
 * getListItemview fills a recycled row through a view holder, and a tap opens the detail screen
 * with the item serialized into the intent.
 */
package com.ellavel.ecykr.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavel.ad.ClientShowAd;
import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.ecykr.R;
import com.ellavel.entity.Data;
import com.ellavel.entity.DataTransport;
import com.ellavel.entity.Listitem;
import com.ellavel.fragment.ListFragment;
import com.ellavel.weibo.WeiboImageView;
import com.ellavel.weibo.WeiboInfoActivity;
import com.ellavel.weibo.WeiboItemInfor;
import com.utils.Utils;
import com.utils.cache.PerfHelper;

import java.text.SimpleDateFormat;

public class TestWeiboListFragment extends ListFragment<WeiboItemInfor> {
		View listhead;
		Drawable defaultimage;
	/**
	 * The type string passed to init becomes parttype for the base fragment.
	 */
	public static ListFragment<WeiboItemInfor> newInstance(String type){
		TestWeiboListFragment tf = new TestWeiboListFragment();
		tf.init(type);
		return tf;
	}

	@Override
	public void onfindView(View view) {
		setSecond(false);
	}
	
	/**
	 * On the first load the adapter is built and any data.obj is inserted at position 0 flagged as
	 * the head. Later loads append through addDatas. An empty page sends 2, which removes the
	 * footer, and any other page sends 6, which adds it back.
	 */
	public void update(){
		initfooter();
		loading.setVisibility(View.GONE);
		if(data!=null){
			listview.setTag(oldtype);
			isloading = true;
			if(list_adapter==null){
				onUpdate();
				if(data.obj!=null){
					((Listitem)data.obj).ishead = "true";
					data.list.add(0, (Listitem)data.obj);
				}
				list_adapter = new ListAdapter(data.list, parttype);
				if(hasADshow){
					if(cad==null)cad = new ClientShowAd();
					cad.showAdFIXED(context,adType,list_adapter,adkeyword);
				}
				listview.setAdapter(list_adapter);

					if(data.list.size() < 1){
						handler.sendEmptyMessage(2);
					}else{
						handler.sendEmptyMessage(6);
					}
			}else{
				//刷新
				if(page==0&&data.obj!=null){
					((Listitem)data.obj).ishead = "true";
					data.list.add(0, (Listitem)data.obj);
				}
				list_adapter.addDatas(data.list);
					if(data.list.size() < 1){
						handler.sendEmptyMessage(2);
					}else{
						handler.sendEmptyMessage(6);
					}
			}
		}
	}
	
	/**
	 * Minute-precision, year-first format for post times, shared by every row.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Override
	public void itemClick(WeiboItemInfor item, int position) {
		  // The whole item travels as a Serializable under the "weoboInfo" key, with "sname" set
		  // alongside it.
		  Intent intent=new Intent(getActivity(), WeiboInfoActivity.class);  
          Bundle bundle = new Bundle();  
          bundle.putSerializable("weoboInfo", item);  
          intent.putExtra("sname", "sina");
          intent.putExtras(bundle);   
          startActivity(intent);
	}

	@Override
	public View getListHeadview(WeiboItemInfor item) {
		
		return null;
	}

	@Override
	public View getListItemview(View itemView, WeiboItemInfor item, int position) {
		Viewitem holder=null;
		 // 首先判断一下convertView是不是空 
		if (itemView == null) { 
	        itemView = LayoutInflater.from(getActivity()).inflate(R.layout.wb_list_items, null); 
	        holder = new Viewitem();
		    holder.create_time = (TextView) itemView.findViewById(R.id.wb_create_time);  
	        holder.nopic = (ImageView) itemView.findViewById(R.id.wb_no_pc);
	        holder.user_img = (ImageView) itemView.findViewById(R.id.wb_user_img);  
	        holder.user_name = (TextView) itemView.findViewById(R.id.wb_user_name);
	        holder.text = (TextView) itemView.findViewById(R.id.wb_text);
	        holder.text_img = (WeiboImageView) itemView.findViewById(R.id.myimageview);

	        holder.retweeted = (LinearLayout) itemView.findViewById(R.id.wv_retweeted);

		    holder.status = (TextView) itemView.findViewById(R.id.wb_status);
	        holder.img = (WeiboImageView) itemView.findViewById(R.id.wb_img);
	        
	        holder.source = (TextView) itemView.findViewById(R.id.wb_source);
		    holder.ccount =(TextView) itemView.findViewById(R.id.wb_pinglun_count);
		    holder.rcount =(TextView) itemView.findViewById(R.id.wb_zhuanfa_count);
		    
		    holder.zf_username = (TextView) itemView.findViewById(R.id.wb_zf_username);
	        itemView.setTag(holder); 
		}else{
			holder = (Viewitem) itemView.getTag(); 
		}
	    // A null item leaves the recycled row showing its previous content.
	    if(item!=null){
	    	String  img= item.getThumbnail_pic();
	    	if(!"".equals(img)&&img!=null){
	    	// downImg makes the thumbnail view visible again, because a recycled row may have
	    	// hidden it for a post without a picture.
	    	downImg(holder.text_img.img_view,holder.text_img,img,"thumb_" );
	    	// The thumbnail URL and the larger middle-size URL are both handed to the image view.
	    	holder.text_img.setImg(img,item.getBmiddle_pic());//小图
	    	holder.nopic.setVisibility(View.VISIBLE);
	    	}else{
	    		holder.text_img.setVisibility(View.GONE);
	    		holder.nopic.setVisibility(View.GONE);
	    	}
	    	
	    	ShareApplication.mImageWorker.loadImage(item.getProfile_image_url(), holder.user_img);
	    	holder.text_img.isThumb = true;
	    	holder.img.isThumb = true;
	    	holder.user_name.setText(item.getName());
	    	holder.create_time.setText(sdf.format(item.getCreated_at()));
	    	
	    	holder.text.setText(item.getText());
	        
	    	// The repost block is shown or hidden on every bind so a recycled row never keeps
	    	// another post's repost.
	    	if(item.getRetweeted()!=null){
	    		holder.retweeted.setVisibility(View.VISIBLE);
	    		holder.zf_username.setText(item.getRetweeted().getName());
	    		holder.status.setText(item.getRetweeted().getText());
		    	String thumbnail = item.getRetweeted().getThumbnail_pic();
		    	if(!"".equals(thumbnail)&&thumbnail!=null){
			    	downImg(holder.img.img_view,holder.img,thumbnail,"thumb_" );
			    	holder.img.setImg(thumbnail,item.getRetweeted().getBmiddle_pic()); //小图
			    	holder.nopic.setVisibility(View.VISIBLE);
			    
		    	}else{
		    		holder.img.setVisibility(View.GONE);
		    	}
	    		
	    	}else{
	    		holder.retweeted.setVisibility(View.GONE);
	    	}
	    	
	    	  
	    	holder.ccount.setText(item.getcCount());
	    	holder.rcount.setText(item.getrCount());
	    	// The source field is HTML; fromHtml reduces it to displayable text after the prefix.
	    	holder.source.setText("来自"+Html.fromHtml(item.getSource()));
	    	
	    	  
	    }
		
	
		return itemView;
	}
	
	/**
	 * The URL is loaded into the inner image view and the wrapper is made visible. An empty or
	 * null URL leaves both untouched.
	 */
	private  void downImg(final ImageView imageView,final WeiboImageView mainView,final String url,final String type){
		if(!"".equals(url)&&url!=null){
				ShareApplication.mImageWorker.loadImage(url, imageView);
				mainView.setVisibility(View.VISIBLE);
		}
	    	
    }
	
	static class Viewitem {
		    TextView create_time; 
		    ImageView nopic;
	        ImageView user_img;
	        TextView user_name;
	        TextView text;
		    WeiboImageView text_img;

	        LinearLayout retweeted;

		    TextView status;
	        WeiboImageView img;
	        
	        TextView source;
		    TextView ccount;
		    TextView rcount;
		    
		    TextView zf_username;
	}
	/**
	 * This field hides the inherited handler, so update() and initfooter() in this class send to
	 * and post on this instance.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);
			switch (msg.what) {
			case 1: //刷新完成
				update();
				break;
			case 2://刷新完成并且无后续数据
				if (listview != null && list_footer != null && listview.getFooterViewsCount() > 0){
					listview.removeFooterView(list_footer);
				}
				initfooter();
				break;
			case 4:
				Utils.showToast(R.string.network_error);
				initfooter();
				break;
			case 6://刷新时恢复listview
				if (listview != null && list_footer != null && listview.getFooterViewsCount() == 0){
					listview.addFooterView(list_footer);
				}
				break;
			case 10004://重新加载，没有更多数据
				Utils.showToast(nodatatoast);
				initfooter();
				break;
			
			case 10005: // 图片下载完成
				DataTransport dt = (DataTransport) msg.obj;
				// The downloaded image is matched to its view by a tag equal to its URL. If that
				// row has scrolled out, no view is found and the image is dropped.
				View v = listview.findViewWithTag(dt.url);
				if (v != null){
					((ImageView) v).setImageDrawable(dt.bit);
					v.setVisibility(View.VISIBLE);
					if (list_adapter != null) {
						list_adapter.notifyDataSetChanged();
					}
				}
				break;
			}
		};
	};
	
	/**
	 * The footer text is reset to the loading label and the spinner is hidden. This goes through
	 * the handler queue rather than running inline.
	 */
	public void initfooter(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					footer_text.setText(context.getResources().getString(R.string.loading_n));
					footer_pb.setVisibility(View.GONE);
					
				}
			});
	}

	@Override
	public Data getDataFromDB(String oldtype, int page, int count)
			throws Exception {
		// There is no local cache, so every page comes from the network.
		return null;
	}

	@Override
	public Data getDataFromNet(String url, String oldtype, int page, int count,boolean isfirst,String parttype) throws Exception {
		// oldtype, page and count are passed through with a base URL that ends in "uid=".
		return DataSource.weilist_FromNet("https://api.weibo.com/2/statuses/user_timeline.json?source=YOUR_APP_KEY&uid=",oldtype, page, count);
	}

}
