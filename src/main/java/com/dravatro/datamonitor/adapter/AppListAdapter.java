/*
 * Feeds a RecyclerView with one row per app, showing its icon, name and usage value. The hosting
 * screen passes in a complete list through addAll, which replaces whatever was shown before.
 */
package com.dravatro.datamonitor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.object.AppObject;
import com.dravatro.datamonitor.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.MyViewHolder>
{
    /**
     * The adapter's own list of rows; addAll clears it first, so repeated calls never pile up.
     */
    ArrayList<AppObject> data = new ArrayList<>();
    Context context;

    public AppListAdapter(Context c){

        this.context = c;
    }

    public void addAll(List<AppObject> appObject){

        try {
            data.clear();
            data.addAll(appObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs even if copying failed, so the list redraws with whatever data currently
        // holds.
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        MyViewHolder holder = null;
        // Inflated with no parent, so the item root's layout attributes are not resolved against
        // the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_app, null);
        holder = new MyViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int i) {

        viewHolder.ivAppIcon.setImageDrawable(data.get(i).appDrawable);
        viewHolder.tvAppName.setText("" + data.get(i).appName);
        // The stored usage is passed to Utils.byteCount with true, and the text shown is whatever
        // that call returns.
        viewHolder.tvDataUsage.setText("" + Utils.byteCount(data.get(i).dataUsage_total, true));
    }

    @Override
    public int getItemCount() {

        return data.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{

        public ImageView ivAppIcon;
        public TextView tvAppName, tvDataUsage;

        public MyViewHolder(View itemView) {
            super(itemView);

            ivAppIcon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
            tvAppName = (TextView) itemView.findViewById(R.id.tvAppName);
            tvDataUsage = (TextView) itemView.findViewById(R.id.tvDataUsage);

        }
    }
}
