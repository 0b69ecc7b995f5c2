/*
 * Builds the session history list: every stored session is read from the database handler's
 * session cursor into Session objects, then handed to a SessionsAdapter in cursor order, each
 * tagged with whether it opens a new date section. A placeholder text is shown instead when there
 * are no sessions. All loading happens once in onCreateView, after initViews has found the list
 * and placeholder views that the rest of that method writes to.
 */
package com.dravatro.datamonitor.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.datamonitor.R;
import com.dravatro.datamonitor.adapter.SessionsAdapter;
import com.dravatro.datamonitor.object.Session;
import com.dravatro.datamonitor.util.DatabaseHandler;
import com.dravatro.datamonitor.util.Interstitial;
import com.dravatro.datamonitor.util.Utils;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    View view;
    DatabaseHandler dbHandler;
    SessionsAdapter adapter;
    Session session;
    ArrayList<Session> listSessions = new ArrayList<>();
    ListView lvSession;
    Interstitial interstitial;
    TextView tvNoSession;
    public static final int RESULT_ACTIVITY_SESSION = 1;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_history, container, false);

        adapter = new SessionsAdapter(getActivity());
        dbHandler = new DatabaseHandler(getActivity());
        interstitial = new Interstitial(getActivity());

        // Must run before setAdapter and the visibility calls below, which use the views it looks
        // up.
        initViews(view);

        // Reset so a second onCreateView on the same fragment instance starts from an empty list
        // rather than appending the sessions again.
        listSessions = new ArrayList<>();
        Cursor cursor = dbHandler.getSessionList();
        // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
        // least one row exists.
        if (cursor.moveToFirst()) {
            do {
                session = new Session();
                // Columns are read by position, so the query's column order must stay id, start
                // time, end time, data usage, network type.
                session.id = cursor.getInt(0);
                session.startTime = cursor.getLong(1);
                session.endTime = cursor.getLong(2);
                session.dataUsage = cursor.getDouble(3);
                session.networkType = cursor.getString(4);
                listSessions.add(session);
            } while (cursor.moveToNext());
        }
        cursor.close();


        // a section header starts wherever the date changes from the previous session
        for (int i = 0; i < listSessions.size(); i++) {
            if (i != 0) {
                // Compares date-only strings, so two sessions starting at 09:00 and 23:00 on the
                // same day match and the second gets no header.
                if (!Utils.getOnlyDateFromTimeStamp(listSessions.get(i).startTime).equalsIgnoreCase(Utils.getOnlyDateFromTimeStamp(listSessions.get(i - 1).startTime))) {
                    adapter.addSectionHeaderItem(true, listSessions.get(i));
                } else {
                    adapter.addSectionHeaderItem(false, listSessions.get(i));
                }
            } else {
                adapter.addSectionHeaderItem(true, listSessions.get(i));
            }
            // The header flag is registered before the session itself, once per session, so both
            // calls must stay paired.
            adapter.add(listSessions.get(i));
        }

        lvSession.setAdapter(adapter);

        if (listSessions.size() > 0) {
            tvNoSession.setVisibility(View.GONE);
        } else {
            tvNoSession.setVisibility(View.VISIBLE);
        }
        return view;
    }


    public void initViews(View view) {
        lvSession = (ListView) view.findViewById(R.id.lvSession);
        tvNoSession = (TextView) view.findViewById(R.id.tvNoSession);
    }


}
