package com.pelrefen.mcba.base.chat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrefen.mcba.base.R;
import com.pelrefen.mcba.base.data.McbaChatAdapter;
import com.pelrefen.mcba.base.messages.WriteLog;

import java.util.ArrayList;

public class ConversationArrayAdapter extends RecyclerView.Adapter<ConversationArrayAdapter.ViewHolder> implements McbaChatAdapter {
    private static final String TAG = "CustomAdapter";
    private String logUrl = "http://app-host.example/wp-content/plugins/MCBA-Wordpress/catchLog.php";
    private WriteLog writeLog = new WriteLog(logUrl);
    private int listItemLayout;
    private static ArrayList<GenericArrayListItem> conversationItems;
    private static AppCompatActivity appCompatActivity;
    /**
     * Provide a reference to the type of views (custom ViewHolder)
     */
    public static class ViewHolder  extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final TextView unreadMessageView;
        private final ImageView imageView;
        private final int unreadMessages = 0;
        public ViewHolder(View v, AppCompatActivity creatingActivity) {
            super(v);
            appCompatActivity = creatingActivity;
            // Define click listener for the ViewHolder's View.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return; // the row is being updated or removed
                    }
                    Intent intent = new Intent(appCompatActivity, ChatActivity.class);
                    intent.putExtra("Caller", "ConversationArrayAdapter");
                    int index = getAdapterPosition();
                    intent.putExtra("conversation_id", getConversationId(index));
                    intent.putExtra("recipient_token", getRecipientToken(index));
                    appCompatActivity.startActivity(intent);
                    appCompatActivity.finish();
                }
            });
            textView = v.findViewById(R.id.textView);
            imageView = v.findViewById(R.id.imageView);
            unreadMessageView = v.findViewById(R.id.unreadMessageView);
        }

        public TextView getTextView() {
            return textView;
        }
        public ImageView getImageView() {return  imageView; }
        public TextView getUnreadMessageView() { return unreadMessageView; }
    }

    private void print(String message) {
        writeLog.log(message, "{java} ConversationArrayAdapter");
    }

    private static String getConversationId(int index) {
        ConversationItem conversationItem = (ConversationItem) conversationItems.get(index);
        return conversationItem.getConversationId();
    }
    private static String getRecipientToken(int index) {
        ConversationItem conversationItem = (ConversationItem) conversationItems.get(index);
        return conversationItem.getRecipientToken();
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param conversationItems list of conversation items to populate views to be used
     * by RecyclerView.
     */
    public ConversationArrayAdapter(int listItemLayout, ArrayList<GenericArrayListItem> conversationItems, AppCompatActivity activity) {
        this.listItemLayout = listItemLayout;
        ConversationArrayAdapter.conversationItems = conversationItems;
        ConversationArrayAdapter.appCompatActivity = activity;
    }

    public void feedData() {

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(listItemLayout, viewGroup, false);

        return new ViewHolder(view, appCompatActivity);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        Log.d(TAG, "Element " + position + " set.");
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.getTextView().setText(((ConversationItem) conversationItems.get(position)).getName());
        Drawable drawable = ContextCompat.getDrawable(appCompatActivity, R.drawable.ic_account_circle_black_36dp);
        viewHolder.getImageView().setImageDrawable(drawable);
        String unread = String.valueOf(((ConversationItem) conversationItems.get(position)).getAdmin_unread_messages());
        viewHolder.getUnreadMessageView().setText("-- " + unread + " --   ");
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return (conversationItems == null) ? 0 : conversationItems.size();
    }
}
