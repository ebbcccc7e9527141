package com.brivovia.gamecenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android would, with Robolectric as its host: the stand-in server, the
 * application, then the launcher activity; prints the home tab's texts once it shows the server's
 * content and saves a screenshot to target/start-screen.png. Not a test: run it with
 * mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // The one-page guide shows on the first start of a version; a tap closes it.
        MainActivity main = startMain();
        View screen = main.getWindow().getDecorView();
        // The banner and Daily picks images come from the server after the home texts.
        Drawable.ConstantState placeholder = main.getDrawable(R.drawable.app_icon_default).getConstantState();
        waitFor("the home images", () -> {
            for (int id : new int[] {R.id.banner_icon, R.id.daily_icon1, R.id.daily_icon2, R.id.daily_icon3}) {
                ImageView view = (ImageView) screen.findViewById(id);
                if (view == null || !(view.getDrawable() instanceof BitmapDrawable)
                        || view.getDrawable().getConstantState() == placeholder) {
                    return false;
                }
            }
            return true;
        });
        for (String text : texts(screen)) {
            System.out.println(text);
        }
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png");
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
