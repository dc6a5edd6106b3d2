/*
 * Shows a list of notifications that can switch into an edit mode with a select-all toggle. The
 * list is filled with two fixed sample entries when the view is first built, and that view is then
 * kept and reused.
 */
package com.view.ppcs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.fragment.base.BaseFragment;
import com.view.ppcs.api.bean.NotifyGson;
import com.view.ppcs.widget.NotifyAdapter;

import java.util.ArrayList;
import java.util.List;

public class NotifyFragment extends BaseFragment {

    private View rootView;
    private ListView listView;
    /**
     * Starts false, so the first select-all tap tells the adapter that not every row is selected
     * yet.
     */
    private boolean allSelected;
    NotifyAdapter adapter;

    /**
     * The list handed to the adapter; only addSampleData adds to it.
     */
    List<NotifyGson> notifications = new ArrayList<NotifyGson>();

    private void addSampleData() {
        NotifyGson notifyGson = new NotifyGson();
        notifyGson.setMsg("我收获万里无云");
        notifyGson.setTime("2018-01-01 15:15:15");
        notifications.add(notifyGson);

        NotifyGson notifyGson1 = new NotifyGson();
        notifyGson1.setMsg("我收获万里无蝇头小利云");
        notifyGson1.setTime("2019-01-01 15:15:15");
        notifications.add(notifyGson1);
    }

    private void initViews(View view) {
        initTitleBar(view);
        TextView leftTv = (TextView) view.findViewById(R.id.left_tv);
        leftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the adapter's edit mode on each tap and redraws the rows.
                adapter.isEditing = !adapter.isEditing;
                adapter.notifyDataSetChanged();
            }
        });
        TextView rightTv = (TextView) view.findViewById(R.id.right_tv);
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectTotal is told whether every row is selected now: then it clears them, else
                // it selects them all. The select-all state flips on every tap.
                adapter.selectTotal(allSelected);
                allSelected = !allSelected;
                adapter.notifyDataSetChanged();
            }
        });

        listView = (ListView) view.findViewById(R.id.notify_lv);
        adapter = new NotifyAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setData(notifications);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its sample data are made only once. A later call detaches the kept view
        // from its old parent and returns it, so the entries are not added twice.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_notify, null);
            addSampleData();
            initViews(rootView);
        }
        return rootView;
    }
}
