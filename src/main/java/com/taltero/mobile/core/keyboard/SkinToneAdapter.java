/*
 * Shows a list of symbol strings in a RecyclerView and tracks one selected index. Each row is
 * styled from a CandidateView2 and reports touches through SkinToneListener. A press moves the
 * selection, a click also reports the chosen string, and a long press reports it as long-pressed.
 * Every selection change, including one from setSelectedItem, reports the old and new index to the
 * listener. No notify call is made here, so a row shows a new selection state only when it is
 * bound again.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.taltero.mobile.core.common.CandidateView2;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

class SkinToneAdapter extends RecyclerView.Adapter<SkinToneAdapter.SkinToneViewHolder> {

    interface SkinToneListener {
        void onToneSelected(String symbol);
        void onToneLongPressed(String symbol);
        void onToneIndexChanged(int oldIndex, int newIndex);
    }

    /**
     * Elements are cast to CharSequence when bound and to String by getItem, so they must be
     * strings. A null list counts as empty.
     */
    private final List items;
    private final LayoutInflater inflater;
    private final CandidateView2 style;
    private final SkinToneListener listener;

    /**
     * Can hold -1 after setSelectedItem with an unknown symbol, or NO_POSITION from a touch; then
     * no row matches.
     */
    private int selectedIndex;

    class SkinToneViewHolder extends RecyclerView.ViewHolder {
        AtokTextView text;

        SkinToneViewHolder(View itemView) {
            super(itemView);
            text = (AtokTextView) itemView.findViewById(R.id.emojiText);
        }
    }

    SkinToneAdapter(Context context, List items,
                    CandidateView2 style, SkinToneListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.style = style;
        this.listener = listener;
        this.selectedIndex = 0;
    }

    @Override
    public SkinToneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.popup_skin_tone_list, parent, false);
        return new SkinToneViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SkinToneViewHolder holder, int position) {
        // Text and style are applied only for an in-range, non-null item, but the listeners below
        // are attached either way.
        if (items != null && items.size() > position && items.get(position) != null) {
            holder.text.setText((CharSequence) items.get(position));

            holder.text.setSingleLine();
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.bigFontHeight);
            holder.text.setTextColor(style.themeColor);
            holder.itemView.setSelected(selectedIndex == position);
        }

        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The position is read when the event fires rather than at bind time, so it
                    // follows moved rows; it can be NO_POSITION for a row being removed.
                    int pos = holder.getAdapterPosition();
                    updateSelection(pos);
                }
                // Returning false leaves the gesture to the click and long-click listeners.
                return false;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                updateSelection(pos);
                // getItem returns null for an out-of-range position, and that null is passed to
                // the listener.
                listener.onToneSelected(getItem(pos));
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                updateSelection(pos);
                listener.onToneLongPressed(getItem(pos));
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    private String getItem(int pos) {
        if (items != null && pos >= 0 && pos < items.size()) {
            return (String) items.get(pos);
        }
        return null;
    }

    boolean isValidIndex(int index) {
        return items != null && index >= 0 && index < items.size();
    }

    void setSelectedItem(String symbol) {
        if (items != null) {
            // indexOf gives -1 for a symbol not in the list, and that -1 becomes the selection.
            int index = items.indexOf(symbol);
            updateSelection(index);
        }
    }

    private void updateSelection(int index) {
        int oldIndex = selectedIndex;
        selectedIndex = index;
        listener.onToneIndexChanged(oldIndex, index);
    }
}
