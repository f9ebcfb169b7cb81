/*
 * Binds two parallel lists, ids and messages, to restore rows: each row shows the message at its
 * position and carries the matching id on both its restore and delete buttons. Only the ids list
 * backs the ArrayAdapter, so the row count is its size and messages must be at least as long. One
 * caller-supplied listener handles both buttons and reads the id from the view tag.
 */
package com.syviza.musicfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class RestoreAdapter extends ArrayAdapter<String> {

    private static final String TAG = RestoreAdapter.class.getName();

    ArrayList<String> mIds, mMessages;
    private Context mContext;
    private View.OnClickListener callbackListener;

    public RestoreAdapter(Context context, ArrayList<String> ids, ArrayList<String> messages,
                         View.OnClickListener callbackListener ) {
        super(context, 0, ids);
        mContext = context;
        mIds = ids;
        mMessages = messages;
        this.callbackListener = callbackListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String id = mIds.get(position);
        final String message = mMessages.get(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_restore, parent, false);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
        tvTitle.setText(message);

        // restore
        Button btnRestore = (Button)convertView.findViewById(R.id.restore);
        // Rows are recycled, so the tag and listener are set on every call to replace a previous
        // row's id; the shared listener can tell restore from delete by view id.
        btnRestore.setTag(id);
        btnRestore.setOnClickListener(callbackListener);

        // delete
        Button btnDelete = (Button)convertView.findViewById(R.id.delete);
        btnDelete.setTag(id);
        btnDelete.setOnClickListener(callbackListener);

        // Return the completed view to render on screen
        return convertView;
    }
}
