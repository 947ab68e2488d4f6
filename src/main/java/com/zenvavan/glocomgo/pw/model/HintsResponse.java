package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply to "cmd_hints": the presence state of every extension.
 */
public class HintsResponse extends PwResponse {

    @SerializedName("hints")
    private List<ExtHint> hints;

    public List<ExtHint> getHints() {
        return hints;
    }

    /**
     * Extension to hint; a later entry for the same extension wins. Empty when there are no hints.
     */
    public Map<String, Integer> getHintsMap() {
        Map<String, Integer> map = new HashMap<>();
        if (hints != null) {
            for (ExtHint hint : hints) {
                map.put(hint.getExtension(), hint.getHint());
            }
        }
        return map;
    }

    public static class ExtHint {

        @SerializedName("extension")
        private String extension;
        @SerializedName("hint")
        private int hint;

        public String getExtension() {
            return extension;
        }

        public int getHint() {
            return hint;
        }
    }
}
