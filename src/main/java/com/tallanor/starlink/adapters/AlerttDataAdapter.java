/*
 * Backs a RecyclerView with the caller's list of AlertData. onCreateViewHolder inflates a row and
 * keeps its message TextView in an AlertViewHolder, and onBindViewHolder sets that view from the
 * item at the position.
 */
package com.tallanor.starlink.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallanor.starlink.R;
import com.tallanor.starlink.models.AlertData;

import java.util.List;

/**
 * The stored notifications, one row each showing its message, in the order of the list given
 * (the caller puts the newest first).
 */
public class AlerttDataAdapter extends RecyclerView.Adapter<AlerttDataAdapter.AlertViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so rows change only after the caller notifies
     * the adapter.
     */
    private List<AlertData> alertList;
    private LayoutInflater inflater;

    /**
     * The RecyclerView is the list these rows go into; the rows need nothing from it.
     */
    public AlerttDataAdapter(List<AlertData> alerts, Context context, RecyclerView recyclerView) {
        this.alertList = alerts;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false: the row gets the parent's layout params, and the RecyclerView
        // attaches it itself.
        return new AlertViewHolder(inflater.inflate(R.layout.alert_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        AlertData alert = alertList.get(position);
        holder.tvMessage.setText(alert.getMessage());
    }

    @Override
    public int getItemCount() {
        return alertList.size();
    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMessage;

        public AlertViewHolder(View v) {
            super(v);
            // The view is found once per holder, so rebinding a recycled row does no lookup.
            tvMessage = (TextView) v.findViewById(R.id.alertRowMessage);
        }
    }

}
