/*
 * Backs a ListView of sessions mixed with date header rows. Two parallel lists are kept in step:
 * data holds the Session for every row and sectionHeader says whether that row is a header, so
 * every add must append to both at the same position. getView picks a layout from that flag,
 * reuses recycled views through a ViewHolder tag, and fills in either the session times, network
 * and megabytes or, for a header, the session's date. Tapping any row opens
 * AppListInSessionActivity for that row's session.
 */
package com.dravatro.datamonitor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.activity.AppListInSessionActivity;
import com.dravatro.datamonitor.activity.BaseActivity;
import com.dravatro.datamonitor.object.Session;
import com.dravatro.datamonitor.util.Debug;
import com.dravatro.datamonitor.util.Interstitial;
import com.dravatro.datamonitor.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SessionsAdapter extends BaseAdapter
{
    /**
     * Same size and order as sectionHeader; a position without a matching flag makes
     * getItemViewType throw.
     */
    ArrayList<Session> data = new ArrayList<>();
    LayoutInflater inflater;
    Context context;
    Interstitial interstitial;

    public SessionsAdapter(Context c){

        context = c;
        inflater = LayoutInflater.from(context);
        interstitial = new Interstitial(context);
    }


    public void addAll(List<Session> sessions){

        try {
            data.clear();
            // Both lists are cleared together so their positions stay aligned, and every row added
            // here is an item row, never a header.
            sectionHeader.clear();
            data.addAll(sessions);
            // every added session is a plain item row
            for (int k = 0; k < sessions.size(); k++) {
                sectionHeader.add(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    public void add(Session session){

        data.add(session);
        sectionHeader.add(false);
        Debug.e("SIZE", "" + data.size());

        notifyDataSetChanged();
    }

    /**
     * true marks a header row at that position and false a session row.
     */
    ArrayList<Boolean> sectionHeader = new ArrayList<>();

    /**
     * Only a true flag adds a row; with false nothing is appended, but the list is still
     * refreshed.
     */
    public void addSectionHeaderItem(boolean header, Session session) {

        if(header == true) {
            data.add(session);
            sectionHeader.add(header);
        }

        Debug.e("SIZE", "" + data.size());

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Session getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // There are two row layouts, so ListView recycles header and item views separately and a
        // recycled view always matches its row type.
        return 2;
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;


    @Override
    public int getItemViewType(int position)
    {
        int type;
        // For example, the flags [true, false, false] produce one date header followed by two
        // session rows.
        if(sectionHeader.get(position)){
            type = TYPE_HEADER;
            Debug.e("TYPE***", "HEADER"+position);
        }else{
            type = TYPE_ITEM;
            Debug.e("TYPE***", "ITEM"+position);
        }

        return type;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        int rowType = getItemViewType(i);

        // A view is inflated only when no recycled one is passed in; the holder is stored as the
        // view's tag so later reuse skips the findViewById calls.
        if (view == null) {
            holder = new ViewHolder();

            switch (rowType) {
                case TYPE_ITEM:
                    view = inflater.inflate(R.layout.list_item_session, null);
                    holder.tvSessionStartTime = (TextView) view.findViewById(R.id.tvSessionStartTime);
                    holder.tvSessionEndTime = (TextView) view.findViewById(R.id.tvSessionEndTime);
                    holder.tvNetworkType = (TextView) view.findViewById(R.id.tvNetworkType);
                    holder.tvDataUsage = (TextView) view.findViewById(R.id.tvDataUsage);
                    break;
                case TYPE_HEADER:
                    view = inflater.inflate(R.layout.view_section_header, null);
                    holder.tvSectionHeader = (TextView) view.findViewById(R.id.tvSectionHeader);
                    break;
            }

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Errors while filling in the row are logged, and the view is returned with whatever it
        // already holds.
        try
        {
            switch (rowType){

                case TYPE_ITEM:

                    holder.tvSessionStartTime.setText(context.getResources().getString(R.string.text_start_time) + " " + Utils.getTimeFromTimeStamp(context, data.get(i).startTime));
                    holder.tvSessionEndTime.setText(context.getResources().getString(R.string.text_end_time) + " " + Utils.getTimeFromTimeStamp(context, data.get(i).endTime));
                    // Only an exact "Wi-Fi" is blue. The colour is set on every bind, so a
                    // recycled row never keeps the previous row's colour.
                    if(data.get(i).networkType.equals("Wi-Fi"))
                        holder.tvNetworkType.setTextColor(context.getResources().getColor(R.color.blue));
                    else
                        holder.tvNetworkType.setTextColor(context.getResources().getColor(R.color.dark_green));

                    holder.tvNetworkType.setText("" + data.get(i).networkType);
                    // Megabytes to two decimals, so 0.456 shows as "0.46 MB".
                    holder.tvDataUsage.setText(String.format("%.2f", data.get(i).dataUsage) + " MB");

                    break;

                case TYPE_HEADER:

                    // A header shows the date of the session stored at its own position.
                    holder.tvSectionHeader.setText(Utils.getDateFromTimeStamp(context, data.get(i).startTime));

                    break;

            }


        }catch (Exception e){
            e.printStackTrace();
        }

        // The listener is set on every bind, so it always uses the current position, and header
        // rows also open their session.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                interstitial.click();

                Intent intent = new Intent(context, AppListInSessionActivity.class);
                // The context must be an Activity because of the cast below; the session id is
                // sent as a string extra, and the launch uses request code
                // RESULT_ACTIVITY_APPS_LIST.
                intent.putExtra("SESSION_ID", "" + data.get(i).id);

                ((Activity)context).startActivityForResult(intent, BaseActivity.RESULT_ACTIVITY_APPS_LIST);
            }
        });


        return view;
    }


    /**
     * Holds only the views that exist in the row's layout: item rows leave tvSectionHeader null,
     * and header rows leave the other fields null.
     */
    public class ViewHolder {

        public TextView tvSessionStartTime, tvSessionEndTime, tvNetworkType, tvDataUsage, tvSectionHeader;

    }

}
