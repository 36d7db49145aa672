/*
 * Supplies the rows of a navigation drawer list, each showing one DrawerItem as an icon beside a
 * name. A row is inflated only when the list offers no recycled view. Its two child views are
 * cached in a holder kept as the view's tag. Every getView call then rebinds that holder to the
 * item at the given position.
 */
package com.melreTia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreTia.helpers.DrawerItem;
import com.melreTia.marketplacequicklister.R;

import java.util.ArrayList;

public class CustomDrawerAdapter extends BaseAdapter{

	Context myContext;
	ArrayList<DrawerItem> items;
	
	public CustomDrawerAdapter(Context context, ArrayList<DrawerItem> drawerItems) {
		
		// The context must be an Activity, because getView casts it to one to reach its layout
		// inflater; any other context throws ClassCastException on the first new row.
		myContext = context;
		items= drawerItems;
	}

	@Override
	public int getCount() {
		
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The id is just the position, so ids shift when entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerItemHolder holder;
	 
        if (convertView == null) {
        	
            LayoutInflater inflater = ((Activity) myContext).getLayoutInflater();
            
            holder = new DrawerItemHolder();
            convertView = inflater.inflate(R.layout.drawer_item, parent, false);
            
            holder.ItemName = (TextView) convertView.findViewById(R.id.tvActionTabTitle);
            holder.icon = (ImageView) convertView.findViewById(R.id.imgActionTabIcon);
            
            // Keeping the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (DrawerItemHolder) convertView.getTag();
        }
 
        DrawerItem dItem = items.get(position);
        holder.icon.setImageResource(dItem.getImgResID());
        holder.ItemName.setText(dItem.getItemName());
 
        return convertView;
    }
 
    private static class DrawerItemHolder {
        
        TextView ItemName;
        ImageView icon;
    }
}
