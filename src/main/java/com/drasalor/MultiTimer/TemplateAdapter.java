/*
 * RecyclerView adapter that shows a list of CustomData timer templates as rows, with a footer row
 * for any item whose title is empty. getItemViewType picks the row kind, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills in the rounded-up time, the title and
 * the icons. It also wires the delete and edit buttons to the registered OnItemClickListener.
 * onViewRecycled removes those button listeners again so a reused row carries no stale callback.
 */
package com.drasalor.MultiTimer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {
    /**
     * The adapter keeps the caller's list itself, so getItemCount, getItemViewType and binding all
     * see later changes to it.
     */
    private final List<CustomData> list_;
    private final Context context;
    /**
     * Stays null until setOnItemClickListener is called; button taps are silently ignored while it
     * is null.
     */
    private OnItemClickListener mOnItemClickListener = null;
    private int _position;

    static final String TAG = "multitimer";

    /**
     * Row kinds returned by getItemViewType and recorded in ViewHolder.viewType when the holder is
     * created.
     */
    static final int NORMAL = 0;
    static final int FOOTER = 1;

    /**
     * Values passed as the third argument of OnItemClicked; this adapter itself only sends DELETE
     * and EDIT.
     */
    static final int DELETE = 0;
    static final int EDIT = 1;
    static final int TIMER = 2;
    static final int REPLAY = 3;

    TemplateAdapter(Context context, List<CustomData> list_) {
        this.context = context;
        this.list_ = list_;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.v(TAG,"onCreateViewHolder");
        if(viewType == FOOTER) {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
            return new ViewHolder(inflatedView,FOOTER);
        }else {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_row, parent, false);
            inflatedView.setClickable(true);
            return new ViewHolder(inflatedView,NORMAL);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Footer rows carry no timer data, so binding stops before reading the list.
        if(holder.viewType == FOOTER)
            return;

        Log.v(TAG, "onBindViewHolder");

        CustomData timerData = list_.get(position);
        long sec, min, hour;
        long extra;

        // Adding 999 before dividing rounds milliseconds up to whole seconds: 1001 ms gives
        // 2000/1000 = 2, 1000 ms gives 1 and -500 ms gives 0.
        extra = timerData.getInitTime() + 999; //小数点切り捨て調整
        extra /= 1000; //msecを秒になおす

        // Larger negatives, such as -2000 ms, become -1001/1000 = -1 and are clamped here to show
        // 00:00:00.
        if (extra < 0) { //表示調整
            extra = 0;
        }

        // Example: 3725 s gives sec 5, then 62 min gives min 2, leaving hour 1, shown as
        // "01:02:05"; hours are not capped at 24.
        sec = extra % 60;
        extra /= 60;
        min = extra % 60;
        extra /= 60;
        hour = extra;

        if (holder.tvTime == null) {
            Log.v(TAG, "tvTime is null");
        }

        Log.v(TAG, "tvTime" + holder.tvTime.toString());

        holder.tvTime.setText(String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec));
        holder.tvTitle.setText(timerData.getTitle());

        if (timerData.getNotifyWhenFinish()) {
            holder.ivNotify.setVisibility(View.VISIBLE);
        } else holder.ivNotify.setVisibility(View.INVISIBLE);

        if (timerData.getPopupWhenFinish()) {
            holder.ivPopup.setVisibility(View.VISIBLE);
        } else holder.ivPopup.setVisibility(View.INVISIBLE);

        // Unlike the other icons, the sound icon depends on a sound value being set rather than on
        // a boolean flag.
        if (timerData.getSound() != null) {
            holder.ivSound.setVisibility(View.VISIBLE);
        } else holder.ivSound.setVisibility(View.INVISIBLE);

        if (timerData.getSpeechWhenFinish()) {
            holder.ivSpeech.setVisibility(View.VISIBLE);
        } else holder.ivSpeech.setVisibility(View.INVISIBLE);

        if (timerData.getVibeWhenFinish()) {
            holder.ivVibe.setVisibility(View.VISIBLE);
        } else holder.ivVibe.setVisibility(View.INVISIBLE);

        // The position is read when the button is tapped, not captured at bind time, so it follows
        // later moves of the row.
        holder.ivDelete.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.OnItemClicked(view, holder.getAdapterPosition(),DELETE);
            }
        });

        holder.ivEdit.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.OnItemClicked(view, holder.getAdapterPosition(),EDIT);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list_.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Only normal rows had button listeners set in onBindViewHolder, so only they are cleared.
        if(holder.getItemViewType() != FOOTER) {
            holder.itemView.setOnClickListener(null);
            holder.ivDelete.setOnClickListener(null);
            holder.ivEdit.setOnClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // An item whose title is exactly the empty string is rendered as the footer instead of a
        // timer row.
        if (list_.get(position).getTitle().equals(""))
            return FOOTER;
        else
            return NORMAL;
    }

    /**
     * Callback for row buttons; which is one of DELETE, EDIT, TIMER or REPLAY.
     */
    public interface OnItemClickListener {
        void OnItemClicked(View view, int position, int which);
    }

    /**
     * Holds the row's child views, looked up once when the holder is created and reused on every
     * bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvTime;
        ImageButton ivDelete, ivEdit;
        ImageView ivNotify, ivPopup, ivSpeech, ivSound, ivVibe;
        int viewType;

        public ViewHolder(View itemView,int viewType) {
            super(itemView);
            Log.v(TAG,"ViewHolder");
            this.viewType=viewType;
            tvTitle = itemView.findViewById(R.id.templateTitle);
            tvTime = itemView.findViewById(R.id.templateTimetext);
            ivEdit=itemView.findViewById(R.id.templateEdit);
            ivDelete = itemView.findViewById(R.id.templateDelete);
            ivNotify = itemView.findViewById(R.id.templateIVBell);
            ivPopup = itemView.findViewById(R.id.templateIVPopup);
            ivSpeech = itemView.findViewById(R.id.templateIVSpeech);
            ivSound = itemView.findViewById(R.id.templateIVSound);
            ivVibe = itemView.findViewById(R.id.templateIVvibe);
        }
    }
}
