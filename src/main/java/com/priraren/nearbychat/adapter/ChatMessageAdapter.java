/*
 * ListView asks getView for each visible position. The adapter binds one ChatMessage to a
 * chat_row's message_textview, inflating a row only when no recycled one is offered, and takes the
 * alignment and colour from isOwn.
 */
package com.priraren.nearbychat.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priraren.nearbychat.R;
import com.priraren.nearbychat.model.ChatMessage;

import java.util.List;

/**
 * Shows the given list itself. Own messages are aligned to the end in the primary colour,
 * received ones to the start in the accent colour.
 */
public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    public ChatMessageAdapter(Context context, List<ChatMessage> messages) {
        super(context, R.layout.chat_row, messages);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row keeps the last message's text, gravity and colour, so all three are set
        // on every call. Leaving one out would carry a previous message's style into this row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_row, parent, false);
        }
        ChatMessage message = getItem(position);
        AppCompatTextView messageText = (AppCompatTextView) convertView.findViewById(R.id.message_textview);
        messageText.setText(message.getText());
        // END and START follow layout direction, so in a right-to-left locale own messages sit on
        // the left.
        messageText.setGravity(message.isOwn() ? Gravity.END : Gravity.START);
        messageText.setTextColor(ContextCompat.getColor(getContext(), message.isOwn() ? R.color.colorPrimary : R.color.colorAccent));
        return convertView;
    }
}
