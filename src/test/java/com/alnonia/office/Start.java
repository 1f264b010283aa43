/*
 * Launches MainActivity once under Robolectric for a manual look rather than to assert anything.
 * It starts the local server for the configured user, opens either the launcher screen or the
 * given file, and waits for background and main-thread work. It then walks the view tree to print
 * the visible texts and paint a rough picture, and finally prints the latest dialog if it is still
 * showing.
 */
package com.alnonia.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The README's start command (not part of the test run): starts MainActivity under Robolectric, the
 * Android host here, against the stand-in server of stubs/ (signed-in user from -Demail and -Dsubject),
 * opens the file given as -Dfile through an ACTION_VIEW intent, prints the texts on the screen and
 * writes a plain picture of the screen's boxes and texts to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT, System.getProperty("email", "user@office.example"),
                System.getProperty("subject", "100000000001"));
        // An empty -Dfile starts with ACTION_MAIN, so no file is opened; otherwise the path is
        // made absolute so that it resolves against the working directory.
        String path = System.getProperty("file", "");
        Intent intent = path.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Each round submits an empty task to worker and waits for it, then idles the main looper.
        // Work that passes between the two threads therefore gets three passes before the screen
        // is read.
        for (int i = 0; i < 3; i++) { activity.worker.submit(() -> { }).get(); shadowOf(Looper.getMainLooper()).idle(); }
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the image at least 1 × 1, because BufferedImage rejects a zero size when
        // the root has not been laid out.
        BufferedImage image = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        draw(root, g);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
        }
        File out = new File("target/screen.png");
        ImageIO.write(image, "png", out);
        System.out.println("Screen: " + out.getAbsolutePath());
        server.close();
    }

    /**
     * Paints depth-first with parents before children, so a child's fill covers its parent's. A
     * view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void draw(View view, Graphics2D g) {
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only a ColorDrawable or a GradientDrawable with a solid colour gives a fill, and any
        // other background leaves the box unpainted. Color(fill, true) keeps the alpha of the ARGB
        // int.
        Integer fill = view.getBackground() instanceof ColorDrawable color ? Integer.valueOf(color.getColor())
                : view.getBackground() instanceof GradientDrawable shape && shape.getColor() != null
                ? Integer.valueOf(shape.getColor().getDefaultColor()) : null;
        if (fill != null) { g.setColor(new Color(fill, true)); g.fillRect(at[0], at[1], view.getWidth(), view.getHeight()); }
        if (view instanceof WorkspaceArt) {
            g.setColor(new Color(0xff8fa3bf, true));
            g.drawRect(at[0], at[1], view.getWidth() - 1, view.getHeight() - 1);
        }
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println(text.getText());
            g.setColor(new Color(text.getCurrentTextColor(), true));
            g.setFont(g.getFont().deriveFont(text.getTextSize()));
            // The baseline is placed one text size below the top padding, and the whole text is
            // drawn as a single line.
            g.drawString(text.getText().toString(), at[0] + text.getPaddingLeft(), at[1] + text.getPaddingTop() + (int) text.getTextSize());
        }
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) draw(group.getChildAt(i), g);
    }
}
