package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stateless helpers; the shared clipRect buffer makes drawRgbClipped non-reentrant, so it must
 * only be called from one thread at a time.
 */
public final class CanvasUtil {
    private static final int[] clipRect = new int[4];

    public static final void vibrate(int duration) {
        Display.getDisplay(AppMidlet.instance).vibrate(duration);
    }

    /**
     * Returns false both when the platform declines the request and when it throws, so callers
     * cannot tell a refusal from an error.
     */
    public static final boolean openUrl(MIDlet midlet, String url) {
        boolean ok = false;
        try {
            ok = midlet.platformRequest(url);
        } catch (Throwable e) {
            ok = false;
        }
        return ok;
    }

    public static final void drawRgbClipped(Graphics g, int[] rgb,
                                            int x, int y,
                                            int width, int height,
                                            int scanlength, boolean processAlpha,
                                            int anchor) {
        // We want (x, y) to be an offset from the original position (px, py), as prescribed by the anchor.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }

        final int origX = g.getTranslateX();
        final int origY = g.getTranslateY();

        // Drawing happens in untranslated coordinates so the clip and the rect share one space;
        // the translation is restored at the end.
        g.translate(-origX, -origY);

        // Calculate new position of whole rect.
        x += origX;
        y += origY;

        // Load existing clip region.
        final int[] r = clipRect;
        ResourceLoader.setRect(r, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        // Check if the image intersects the clip region.
        // If not, then there's nothing to draw.
        ResourceLoader.intersectClip(r, x, y, width, height);

        if (!ResourceLoader.isEmptyRect(r)) {
            final int clipX = r[0];
            final int clipY = r[1];

            // Skips the rows and columns cut off by the clip, e.g. clip at (12,5) for an image at
            // (10,3) with scanlength 40 gives 2*40+2 = 82.
            int newRgbOffset = (clipY - y) * scanlength + (clipX - x);

            // Clip intersection should always be smaller than the original clip.
            int clippedWidth = r[2] - clipX;
            int clippedHeight = r[3] - clipY;

            // Draw the rgb.
            try {
                g.drawRGB(rgb, newRgbOffset, scanlength, clipX, clipY, clippedWidth, clippedHeight, processAlpha);
            } catch (Exception e) {

            }
        }

        // Runs whether or not anything was drawn, so the caller's translation is always restored.
        g.translate(origX, origY);
    }
}
