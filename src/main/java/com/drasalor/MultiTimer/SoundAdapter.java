/*
 * Feeds a RecyclerView from a list of SoundData, drawing each entry either as a section header
 * with only a title or as a sound row with title, artist, play button and radio button, chosen by
 * the entry's type. Taps on a row's play or radio button go to one OnItemClickListener with the
 * adapter position and PLAY or CHECK. The list is held by reference, so the owner edits it and
 * then calls the notify methods.
 */
package com.drasalor.MultiTimer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in; no copy is made here.
     */
    private final List<SoundData> list_;
    static final int TYPE_NORMAL = 0;
    static final int TYPE_BORDER = 1;
    /**
     * Click kinds passed to OnItemClicked, separate from the view types above even though their
     * numbers match.
     */
    static final int PLAY = 0;
    static final int CHECK = 1;
    private int _position;
    private OnItemClickListener mOnItemClickListener = null;

    SoundAdapter(Context context, List<SoundData> data) {
        super();
        this.list_ = data;
    }

    public interface OnItemClickListener {
        void OnItemClicked(View v, int position, int clickType);
    }

    /**
     * Which views are looked up depends on viewType: headers get only tvTitle, so tvArtist, ibPlay
     * and rbCheck stay null for them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvArtist;
        ImageButton ibPlay;
        RadioButton rbCheck;
        int viewType;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == TYPE_NORMAL) {
                tvTitle = itemView.findViewById(R.id.soundpickerrowTitle);
                tvArtist = itemView.findViewById(R.id.soundpickerrowArtist);
                ibPlay = itemView.findViewById(R.id.soundpickerrowPlay);
                rbCheck = itemView.findViewById(R.id.soundpickerrowCheck);
            } else if (viewType == TYPE_BORDER) {
                tvTitle = itemView.findViewById(R.id.soundpickertitleText);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.v("multitimer", "onCreateViewHolder");
        // Any type other than TYPE_BORDER inflates a normal sound row.
        if (viewType == TYPE_BORDER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.soundpickertitle, parent, false);
            return new ViewHolder(itemView, TYPE_BORDER);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.soundpicker_row, parent, false);
            itemView.setClickable(true);
            return new ViewHolder(itemView, TYPE_NORMAL);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SoundData data = list_.get(position);
        // tvTitle exists in both layouts, so it is set before the type check.
        holder.tvTitle.setText(data.getTitle());
        // section headers only show a title
        if (holder.viewType != TYPE_BORDER) {
            holder.tvArtist.setText(data.getArtist());
            holder.rbCheck.setChecked(data.isChecked());
            // The position is read from the holder at click time rather than captured at bind
            // time, so it stays right after rows move.
            holder.ibPlay.setOnClickListener(view -> {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.OnItemClicked(view, holder.getAdapterPosition(), PLAY);
            });
            holder.rbCheck.setOnClickListener(view -> {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.OnItemClicked(view, holder.getAdapterPosition(), CHECK);
            });
        }
    }

    @Override
    public int getItemCount() {
        return list_.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Headers have no play or radio button, so clearing listeners on them would reach null
        // views.
        if (holder.getItemViewType() != TYPE_BORDER) {
            holder.itemView.setOnClickListener(null);
            holder.ibPlay.setOnClickListener(null);
            holder.rbCheck.setOnClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    /**
     * The type comes straight from the entry and decides which layout onCreateViewHolder inflates.
     */
    @Override
    public int getItemViewType(int position) {
        return list_.get(position).getType();
    }
}
