package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start: the launcher opened signed in against the stand-ins, its screen written to target/launcher.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends PbxTestCase {
    @Test
    public void launcherOpensSignedIn() throws Exception {
        signIn(EMAIL, PASSWORD);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, pbx.readySessions());
        // at the default screen size the narrow rows' labels read whole, on one line
        for (int id : new int[] {R.id.main_tab_voicemail, R.id.dialpad_voicemail}) {
            assertEquals(1, ((TextView) activity.findViewById(id)).getLineCount());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
