/*
 * Builds a dial pad view. It inflates view_dialpad, fills the key area with twelve buttons made in
 * code, and wires the call, voicemail and delete buttons. Keys type into the number field and then
 * notify the listener, which is optional. The call button hands the listener the trimmed text.
 * Delete and clear change only the field and do not notify the listener.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvavan.glocomgo.R;

/**
 * Dial pad: a number field, the keys 1-9, *, 0, # (a long press on 0 types "+"), and the
 * voicemail, call and delete buttons (a long press on delete clears the number).
 */
public class Dialpad extends LinearLayout {
    /**
     * This order is the on-screen order, read row by row in rows of three.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    private final EditText number;
    private DialpadListener listener;

    public Dialpad(Context context) {
        this(context, null);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialpad, this, true);
        number = findViewById(R.id.dialpad_number);
        // The field can still take focus and show a cursor, but the soft keyboard stays hidden, so
        // input comes from the keys.
        number.setShowSoftInputOnFocus(false);

        LinearLayout keys = findViewById(R.id.dialpad_keys);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new row starts at indexes 0, 3, 6 and 9, which gives the rows 1 2 3, 4 5 6, 7 8 9
            // and * 0 #. The first pass sets row before any button needs it.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                keys.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final String key = KEYS[i];
            Button button = new Button(context);
            button.setText(key);
            button.setTextSize(24);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // append always adds at the end of the text, wherever the cursor is.
                    number.append(key);
                    if (listener != null) listener.onKeyPressed(key);
                }
            });
            if (key.equals("0")) {
                button.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        number.append("+");
                        if (listener != null) listener.onPlusPressed();
                        // Returning true consumes the long press, so the plain click does not also
                        // type a 0 after the "+".
                        return true;
                    }
                });
            }
            // Zero width with weight 1 splits each row into three equal columns.
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        findViewById(R.id.dialpad_call).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCallClicked(getNumber());
            }
        });
        findViewById(R.id.dialpad_voicemail).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onVoicemailButtonPressed();
            }
        });
        View delete = findViewById(R.id.dialpad_delete);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = number.length();
                // An empty field is left as it is; otherwise only the last character is removed.
                if (length > 0) number.getText().delete(length - 1, length);
            }
        });
        delete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                number.setText("");
                return true;
            }
        });
    }

    public void setDialpadListener(DialpadListener listener) {
        this.listener = listener;
    }

    public String getNumber() {
        return number.getText().toString().trim();
    }

    public void setNumber(String text) {
        number.setText(text);
    }

    public interface DialpadListener {
        void onKeyPressed(String key);

        void onCallClicked(String number);

        void onPlusPressed();

        void onVoicemailButtonPressed();
    }
}
