/*
 * Shows two grids of tiles, each an icon over a label, and opens MiWebView with a URL chosen by
 * which grid and which tile was tapped. Each grid gets its own GridAdapter, built from a parallel
 * pair of name and image arrays plus a line number of 1 or 2. The adapter's click listener passes
 * that line number and the tile position back to jump, which maps them to the "url" extra.
 */
package com.elneto.mibaby.bureau.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;

public class MiFind extends Activity {

	private GridView mGridView_line1;
	private GridView mGridView_line2;
	private String [] names_line1 = new String[]{"经典故事","经典儿歌","宝贝百科","亲子乐园"};
	private int[] image_line1 = new int[]{ R.drawable.story,R.drawable.song, R.drawable.wiki,R.drawable.park};
	
	/**
	 * Same parallel rule for the second grid: seven labels, seven drawables and seven position
	 * branches in case 2 of jump.
	 */
	private String [] names_line2 = new String[]{"弟子规","二十四孝","德育故事","百家姓","千字文","三字经","唐诗欣赏"};
	private int [] image_line2 = new int[]{R.drawable.dizhigui,R.drawable.ershisixiao,R.drawable.deyu,R.drawable.baijiaxing,R.drawable.qianziwen,R.drawable.sanzijing,R.drawable.tangsi};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_find);
		mGridView_line1 = (GridView)findViewById(R.id.mi_find_grid1);
		// The third argument tags the adapter with its grid, so clicks on it are routed to case 1
		// of jump.
		mGridView_line1.setAdapter(new GridAdapter(names_line1,image_line1,1));
		
		mGridView_line2 = (GridView)findViewById(R.id.mi_find_grid2);
		mGridView_line2.setAdapter(new GridAdapter(names_line2,image_line2,2));
	}
	
	private void jump(int line,int position){
		Intent intent = new Intent();
		intent.setClass(MiFind.this, MiWebView.class);
		switch (line) {
		case 1:
			if(position == 0){
				intent.putExtra("url", "http://t.m.beva.com/gushi");
			}else if(position == 1){
				intent.putExtra("url", "http://g.m.beva.com/");
			}else if(position == 2){
				intent.putExtra("url", "http://m.beva.com/baike/");
			}else if(position == 3){
				intent.putExtra("url", "http://m.beva.com/qinzi");
			}
			break;
		case 2:
			if(position == 0){
				intent.putExtra("url", "http://content.example/discover/getDizi?type=弟子规");
			}else if(position == 1){
				intent.putExtra("url", "http://content.example/discover/getDizi?type=二十四孝");
			}else if(position == 2){
				intent.putExtra("url", "http://content.example/discover/getDizi?type=德育故事");
			}else if(position == 3){
				intent.putExtra("url", "http://content.example/discover/getDizi?type=百家姓");
			}else if(position == 4){
				intent.putExtra("url", "http://content.example/discover/getDizi?type=千字文");
			}else if(position == 5){
				intent.putExtra("url", "http://content.example/discover/getDizi?type=三字经");
			}else if(position == 6){
				intent.putExtra("url", "http://content.example/discover/getDizi?type=唐诗欣赏");
			}
			break;
		}
		
		startActivity(intent);
	}
	
	
	
	private class GridAdapter extends BaseAdapter{

		private String [] names;
		private int [] imgs;
		private int line;
		 
		public GridAdapter(String [] names,int [] imgs,int line){
			this.names = names;
			this.imgs = imgs;
			this.line = line;
		}
		
		@Override
		public int getCount() {
			// The count comes from names, so imgs must be at least as long or getView fails on
			// imgs[position].
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId both just echo the position; the item object carries no data
			// of its own.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: a new view is inflated and its children are looked up once, then the
			// holder is stored as the tag so recycled views skip findViewById.
			if(convertView==null){
				holder= new ViewHolder();
				// Inflating with a null parent means the item root's layout params are not
				// applied; the SuppressLint above silences the lint warning for this.
				convertView = LayoutInflater.from(MiFind.this).inflate(R.layout.mi_find_item, null);
				holder.layout = (LinearLayout)convertView.findViewById(R.id.item_layout);
				holder.img = (ImageView)convertView.findViewById(R.id.pic1);
				holder.txt = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.img.setImageResource(imgs[position]);
			// A new listener is set on every bind because a recycled view may now stand for a
			// different position; the final position is captured for this call only.
			holder.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					jump(line,position);
				}
			});
			holder.txt.setText(names[position]);
			return convertView;
		}
		
		private class ViewHolder{
			public LinearLayout layout;
			public ImageView img;
			public TextView txt;
		}
	}

	
	
}
