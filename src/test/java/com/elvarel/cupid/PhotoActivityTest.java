/*
 * Puts a 5x4 PNG in the server's pictures table and opens PhotoActivity with the images/1.png URL
 * as its image extra. It then checks that the image view ends up showing that bitmap rather than
 * an error drawable.
 */
package com.elvarel.cupid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PhotoActivityTest extends AppTest {

    @Test
    public void showsTheServedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The picture is 5 px wide, which is how the final assertion tells it apart from the 48 px
        // error drawable.
        ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.sql("INSERT INTO pictures(data, type) VALUES (?, 'image/png')", png.toByteArray());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("image", server.url() + "images/1.png");
        ImageView photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get().findViewById(R.id.iv_photo);

        // Picasso hands decoded pictures on in batches 200 ms (on the clock Robolectric keeps) apart.
        // Its error drawable is 48 px wide; only the loaded picture is 5.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return photo.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(5, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }
}
