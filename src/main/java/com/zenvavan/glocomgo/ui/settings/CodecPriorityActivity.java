package com.zenvavan.glocomgo.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The codec order kept in the CODEC_PRIORITIES preference (a JSON array of CodecDesc; PwService
 * gives the codecs priorities by their position and 0 to disabled ones). A tap enables or
 * disables a codec, a long press moves it up one place. Without a saved order the service's
 * allowed codecs are shown.
 */
public class CodecPriorityActivity extends AppCompatActivity {
    public static final String TAG = CodecPriorityActivity.class.getSimpleName();

    private final List<CodecDesc> codecs = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.codec_priority_title);
        String saved = App.app.prefs.getString("CODEC_PRIORITIES", "");
        if (!TextUtils.isEmpty(saved)) {
            codecs.addAll(Arrays.asList(new Gson().fromJson(saved, CodecDesc[].class)));
        } else if (App.app.pwService != null) {
            codecs.addAll(App.app.pwService.getAllowedCodecs());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setContentView(list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            codecs.get(position).enabled = list.isItemChecked(position);
            save();
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position > 0) {
                codecs.add(position - 1, codecs.remove(position));
                save();
                show();
            }
            return true;
        });
        show();
    }

    private void show() {
        List<String> names = new ArrayList<>();
        for (CodecDesc codec : codecs) {
            names.add(codec.name);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < codecs.size(); i++) {
            list.setItemChecked(i, codecs.get(i).isEnabled());
        }
    }

    private void save() {
        App.app.prefs.edit().putString("CODEC_PRIORITIES", new Gson().toJson(codecs)).apply();
    }

    /**
     * A codec: display name, pjsua codec id (e.g. "opus/48000/2") and priority (0..128); a
     * priority of 0 means disabled.
     */
    public static class CodecDesc {
        public String name;
        public String codecId;
        public int priority;
        public boolean enabled;

        public CodecDesc(String name, String codecId, int priority) {
            this.name = name;
            this.codecId = codecId;
            this.priority = priority;
            this.enabled = priority > 0;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
