/*
 * Binds a list of timer records to RecyclerView rows and forwards taps on each row's buttons to
 * one registered listener, tagged with an action code. Each row shows the remaining time,
 * progress, hourglass state and which finish alerts are set. A record whose title is empty becomes
 * a footer row with nothing bound. getItemViewType picks the layout, onCreateViewHolder inflates
 * it, the ViewHolder looks up child views only for normal rows, and onBindViewHolder fills them.
 * The adapter keeps the caller's list by reference, so the count and every bind read it directly.
 */
package com.drasalor.MultiTimer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    static final String TAG = "multitimer";
    /**
     * Action codes passed as the third argument of OnItemClicked, so one listener can tell which
     * button of a row was tapped.
     */
    static final int DELETE = 0, EDIT = 1, TIMER = 2, REPLAY = 3;
    /**
     * View type codes returned by getItemViewType; the same values tag each ViewHolder through its
     * viewType field.
     */
    static final int NORMAL = 0;
    static final int FOOTER = 1;

    private OnItemClickListener mOnItemClickListener = null;
    private final List<CustomData> list_;
    private final Context context_;
    /**
     * Position held for callers; only getPosition and setPosition touch it.
     */
    private int _position;

    MyAdapter(Context context, List<CustomData> list){
        this.list_ = list;
        context_ = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener = listener;
    }

    public int getPosition(){
        return _position;
    }
    public void setPosition(int position){
        _position = position;
    }

    /**
     * Child views are looked up only for NORMAL rows; in a FOOTER holder every view field stays
     * null, so any code that touches them must check the type first.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvTitle, tvTime;
        ImageButton ivHourglass, ivEdit, ivDelete, ivReplay;
        ImageView ivNotify, ivSound, ivSpeech, ivPopup, ivVibe;
        ProgressBar pbProgress;
        int viewType;

        public ViewHolder (View view, int type){
            super(view);
            viewType = type;
            if (viewType == NORMAL){
                tvTitle = view.findViewById(R.id.itemTitle);
                tvTime = view.findViewById(R.id.itemcontentTimetext);
                ivHourglass = view.findViewById(R.id.itemcontentHourglass);
                ivEdit = view.findViewById(R.id.itemcontentEdit);
                ivDelete = view.findViewById(R.id.itemcontentDelete);
                ivReplay = view.findViewById(R.id.itemcontentReplay);
                ivNotify = view.findViewById(R.id.itemcontentIVBell);
                ivPopup = view.findViewById(R.id.itemcontentIVPopup);
                ivSpeech = view.findViewById(R.id.itemcontentIVSpeech);
                ivSound = view.findViewById(R.id.itemcontentIVSound);
                ivVibe = view.findViewById(R.id.itemcontentIVvibe);
                pbProgress = view.findViewById(R.id.itemcontentProgress);
            }
        }
    }

    @NonNull
    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.v(TAG, "onCreateViewHolder");

        if (viewType == FOOTER){
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer, parent, false);
            return new ViewHolder(itemView, FOOTER);
        } else{
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row, parent, false);
            itemView.setClickable(true);
            return new ViewHolder(itemView, NORMAL);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder Holder, final int position) {
        // A footer holder has null views, so binding stops before any of them is used.
        if (Holder.viewType == FOOTER){
            return;
        }
        Log.v(TAG, "onBindViewHolder");

            final CustomData timer = list_.get(position);

            int color;
            final long resttime = timer.getRestTime(), inittime = timer.getInitTime();
            Log.v(TAG, "restTime="+resttime);
            final boolean measuring = timer.getMeasuring();
            final boolean notifying = timer.getNotifying();

            // Fraction of time left, e.g. 15000 of 60000 ms gives 0.25; a negative rest time after
            // the timer has run out is clamped to 0.
            float clockbasefloat = (float)resttime / inittime;
            if (clockbasefloat < 0){
                clockbasefloat = 0F;
            }
            // Maps the fraction to a level from 1 to 21 with truncation: 1.0 gives 1, 0.5 gives
            // 11, 0.33 gives 21 - 6 = 15, and 0 gives 21.
            int clockbase = 21 - (int)(clockbasefloat * 20F);

            // Every bind sets the progress hourglass, as a recycled row may still show the ready or
            // rotating image of another timer; a ready timer replaces it below.
            Holder.ivHourglass.setImageResource(R.drawable.hourglass);
            Holder.ivHourglass.setImageLevel(clockbase);
            // A running timer is drawn opaque with no replay button; otherwise it is either
            // alerting (red, blinking) or idle (dimmed), and an idle or alerting timer whose time
            // is untouched is redrawn as ready.
            if (measuring) {
                Holder.ivReplay.setVisibility(ImageView.INVISIBLE);
                // A recycled row may still blink from the notifying timer it showed before.
                Holder.ivHourglass.clearAnimation();
                color = Color.argb(255, 0, 0, 0);
                Holder.tvTime.setTextColor(color);
                Holder.ivHourglass.setAlpha(1F);
            } else{
                if (notifying) {
                    color = Color.argb(255, 255, 20, 20);
                    Holder.tvTime.setTextColor(color);
                    Holder.ivReplay.setVisibility(ImageView.VISIBLE);
                    // Blinks the hourglass every 500 ms until a later bind of a running or idle
                    // timer cancels it.
                    AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.1f);
                    alphaAnim.setDuration(500);
                    alphaAnim.setRepeatCount(Animation.INFINITE);
                    Holder.ivHourglass.startAnimation(alphaAnim);
                }else {
                    // getAnimation returns null when no animation was started on the view, hence
                    // the check.
                    Animation currentAnim = Holder.ivHourglass.getAnimation();
                    if (currentAnim != null) {
                        currentAnim.cancel();
                    }
                    // Stopped part way: text at alpha 64 of 255 and a 0.3 hourglass, with replay
                    // offered.
                    color = Color.argb(64, 0, 0, 0);
                    Holder.tvTime.setTextColor(color);
                    Holder.ivHourglass.setAlpha(0.3F);
                    Holder.ivReplay.setVisibility(ImageView.VISIBLE);
                }
                // Rest equal to init means the time is untouched; this overrides the colours and
                // replay state chosen above, even for an alerting timer, and swaps in the ready
                // image.
                if (resttime == inittime) {
                    color = Color.argb(128, 0, 0, 0);
                    Holder.tvTime.setTextColor(color);
                    Holder.ivHourglass.setAlpha(0.5F);
                    Holder.ivHourglass.setImageResource(R.drawable.hourglass22);
                    Holder.ivReplay.setVisibility(ImageView.INVISIBLE);
                }
            }

            long sec, min, hour;
            // Rounds milliseconds up to whole seconds: 1 ms shows 00:00:01 and 1500 ms shows
            // 00:00:02; below zero, Java division truncates toward zero, so -1500 ms gives 0.
            sec = (timer.getRestTime() + 999L) / 1000;
            min = sec / 60;
            hour = min / 60;

            // A run-out timer shows its overrun without a sign: -61000 ms gives sec -60 and min
            // -1, negated to 60 and 1, which prints 00:01:00.
            if (sec < 0 || min < 0 || hour < 0){
                sec = -sec;
                min = -min;
                hour = -hour;
            }

            // Locale.US keeps ASCII digits on any device locale; hours are not wrapped, so 100
            // hours prints as 100.
            Holder.tvTime.setText(String.format(Locale.US, "%02d:%02d:%02d", hour, min % 60, sec % 60));
            Holder.tvTitle.setText(timer.getTitle());
            // ProgressBar takes ints, so both times are cast; progress is the elapsed part, e.g.
            // init 60000 and rest 15000 give 45000 of 60000.
            Holder.pbProgress.setMax((int)inittime);
            Holder.pbProgress.setProgress((int)(inittime - resttime));

            // Each indicator mirrors one alert setting; INVISIBLE keeps the icon's space, so the
            // row layout does not shift.
            if (timer.getNotifyWhenFinish()) {
                Holder.ivNotify.setVisibility(ImageView.VISIBLE);
            }else{
                Holder.ivNotify.setVisibility(ImageView.INVISIBLE);
            }

            if (timer.getPopupWhenFinish()){
                Holder.ivPopup.setVisibility(ImageView.VISIBLE);
            } else{
                Holder.ivPopup.setVisibility(ImageView.INVISIBLE);
            }

            // The sound icon shows for any non-null sound, including an empty string, while
            // NotifyService plays only a non-empty one.
            if (timer.getSound()!=null){
                Holder.ivSound.setVisibility(ImageView.VISIBLE);
            }else{
                Holder.ivSound.setVisibility(ImageView.INVISIBLE);
            }

            if (timer.getSpeechWhenFinish()){
                Holder.ivSpeech.setVisibility(ImageView.VISIBLE);
            }else{
                Holder.ivSpeech.setVisibility(ImageView.INVISIBLE);
            }

            if (timer.getVibeWhenFinish()){
                Holder.ivVibe.setVisibility(ImageView.VISIBLE);
            }else{
                Holder.ivVibe.setVisibility(ImageView.INVISIBLE);
            }

            // Each listener reads getAdapterPosition at tap time rather than the bound position,
            // so a moved row reports its current index; it gives NO_POSITION (-1) for a row
            // pending removal.
            Holder.ivDelete.setOnClickListener(v -> {
                if (mOnItemClickListener!=null){
                    mOnItemClickListener.OnItemClicked(v, Holder.getAdapterPosition(), DELETE);
                }
            });

            Holder.ivReplay.setOnClickListener(v -> {
                if (mOnItemClickListener!=null){
                    mOnItemClickListener.OnItemClicked(v, Holder.getAdapterPosition(), REPLAY);
                }
            });

            Holder.ivEdit.setOnClickListener(v -> {
                if (mOnItemClickListener!=null){
                    mOnItemClickListener.OnItemClicked(v, Holder.getAdapterPosition(), EDIT);
                }
            });

        // Tapping a ready, stopped timer swaps in the rotating animation at once, before any
        // rebind; resttime, inittime and measuring are the values captured at this bind. The
        // listener gets TIMER on every tap.
        Holder.ivHourglass.setOnClickListener(v -> {
            if (resttime == inittime && !measuring) {
                Holder.tvTime.setTextColor(Color.argb(255, 0, 0, 0));
                Holder.ivHourglass.setAlpha(1F);
                Holder.ivHourglass.setImageResource(R.drawable.rotate);
                ((AnimationDrawable)Holder.ivHourglass.getDrawable()).start();
            }
            if (mOnItemClickListener!=null){
                mOnItemClickListener.OnItemClicked(v, Holder.getAdapterPosition(), TIMER);
            }
        });
    }

    @Override
    public int getItemCount(){
        // The count includes the footer entry when the list holds one.
        return list_.size();
    }

    @Override
    public void onViewRecycled(@NonNull MyAdapter.ViewHolder Holder){
        // Footer holders have null buttons, so they are skipped; every bind sets all four button
        // listeners again.
        if (Holder.getItemViewType() != FOOTER) {
            Holder.itemView.setOnClickListener(null);
            Holder.ivHourglass.setOnClickListener(null);
            Holder.ivDelete.setOnClickListener(null);
            Holder.ivEdit.setOnClickListener(null);
        }
        super.onViewRecycled(Holder);
    }

    @Override
    public int getItemViewType(int position){
        int view_type = NORMAL;
        // An empty title marks the footer entry; getTitle() must not return null here.
        if (list_.get(position).getTitle().equals("")){
            view_type = FOOTER;
        }
        return view_type;
    }

    /**
     * Called with the tapped view, the row's adapter position and one of DELETE, EDIT, TIMER or
     * REPLAY.
     */
    public interface OnItemClickListener{
        void OnItemClicked(View view, int position, int id);
    }
}
