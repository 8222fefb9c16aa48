/*
 * ListView asks getView for each visible position. Each Recipient is bound to a recipient_row,
 * which is inflated only when ListView offers no recycled row to reuse.
 */
package com.priraren.nearbychat.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priraren.nearbychat.R;
import com.priraren.nearbychat.model.Recipient;

import java.util.List;

/**
 * Shows the given list itself, so adding or removing through the adapter changes the caller's
 * list too. Each row holds the name in title_textview and the endpoint id in value_textview.
 */
public class RecipientAdapter extends ArrayAdapter<Recipient> {

    public RecipientAdapter(Context context, List<Recipient> recipients) {
        super(context, R.layout.recipient_row, recipients);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row still shows an earlier recipient, so both text views are overwritten on
        // every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.recipient_row, parent, false);
        }
        // getItem reads the backing list at call time, so a position past its end throws.
        Recipient recipient = getItem(position);
        ((AppCompatTextView) convertView.findViewById(R.id.title_textview)).setText(recipient.getName());
        ((AppCompatTextView) convertView.findViewById(R.id.value_textview)).setText(recipient.getValue());
        return convertView;
    }
}
