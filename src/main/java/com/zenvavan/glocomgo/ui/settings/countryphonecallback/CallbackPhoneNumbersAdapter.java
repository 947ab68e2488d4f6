/*
 * Binds CallbackPhoneNumber objects to rows of item_callback_phone_number and hands a row tap to
 * one listener, if any is set. The radio button only mirrors isSelected. Tapping a row changes
 * nothing here, so the listener decides any change of selection.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;

import java.util.List;

/**
 * Rows of callback numbers: flag, number, label and a mark on the selected one. The list is the
 * caller's own: it changes it and calls notifyDataSetChanged().
 */
public class CallbackPhoneNumbersAdapter extends RecyclerView.Adapter<CallbackPhoneNumbersAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final List<CallbackPhoneNumber> numbers;
    /**
     * May stay null, and taps are then ignored.
     */
    private ItemClickListener itemClickListener;

    public CallbackPhoneNumbersAdapter(Context context, List<CallbackPhoneNumber> numbers) {
        this.inflater = LayoutInflater.from(context);
        this.numbers = numbers;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_callback_phone_number, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CallbackPhoneNumber number = numbers.get(position);
        holder.flag.setImageResource(number.getFlag());
        holder.number.setText(number.getPhoneNumber());
        holder.label.setText(number.getLabel());
        holder.selected.setChecked(number.isSelected());
        // The listener is read at tap time, so a listener set after binding still gets the tap;
        // the item is the one bound at this position and is replaced on the next rebind.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onNumberClicked(number);
        });
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView number;
        final TextView label;
        final RadioButton selected;

        /**
         * The four views are looked up once per holder and reused for every row that holder later
         * shows.
         */
        ViewHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.callback_number_flag);
            number = itemView.findViewById(R.id.callback_number_number);
            label = itemView.findViewById(R.id.callback_number_label);
            selected = itemView.findViewById(R.id.callback_number_selected);
        }
    }

    /**
     * Gets the tapped item itself, so the receiver can find or remove it in its list by reference.
     */
    public interface ItemClickListener {
        void onNumberClicked(CallbackPhoneNumber number);
    }
}
