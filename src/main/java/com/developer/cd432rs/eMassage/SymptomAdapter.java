/*
 * Backs the acupoint list with one plain TextView row per DownloadDataObj, built in code rather
 * than inflated. The list is held by reference, so later changes to it show once the adapter is
 * told the data changed. A tap on a row starts ExplicateActivity with that row's object, which can
 * travel as an extra because DownloadDataObj is Serializable.
 */
package com.developer.cd432rs.eMassage;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.developer.cd432rs.eMassageCn.R;

import java.util.ArrayList;

import sqlite.DownloadDataObj;
import util.DisplayUtil;

/**
 * One row per acupoint, showing its title. Tapping a row opens ExplicateActivity with the row's
 * object as the "DATA" extra.
 */
public class SymptomAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<DownloadDataObj> mList;

    public SymptomAdapter(Context context, ArrayList<DownloadDataObj> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are always TextViews made below, so the cast holds; padding, size and
        // colour are set only when a row is first created.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(mContext);
            row.setPadding(48, 36, 48, 36);
            row.setTextSize(22);
            row.setTextColor(DisplayUtil.getColor(mContext, R.color.colorGrayDeep));
        }
        final DownloadDataObj data = mList.get(position);
        row.setText(data.getTitle());
        // The listener is replaced on every bind, so a recycled row opens the object now at its
        // position, not the one it first showed.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ExplicateActivity.class);
                intent.putExtra("DATA", data);
                mContext.startActivity(intent);
            }
        });
        return row;
    }
}
