/*
 * Builds a full-screen dimmed overlay holding a clock face with two animated hands and an animated
 * sand glass, adds it to a caller's layout, and switches its visibility on request. The
 * constructor builds the panel once through createWaiting and attaches it hidden. showWaiting
 * routes to waitingShow or waitingHide, which keep visiblewaitingPanel in step with the view so
 * setVisibility runs only on a change. blockWaiting sets a flag that hides the panel and makes
 * showWaiting leave it alone until cleared, and destroy detaches and empties the panel.
 */
package com.dalbelio.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalbelio.doodleeverything.Game;

public class WaitingScreen {
    private static final String NAME_ANIM_SMALL_ARROW_EXTERNAL = "small_arrow_anim_pixel";
    private static final String NAME_ANIM_SMALL_ARROW = "small_arrow_anim";
    private static final String NAME_ANIM_BIG_ARROW_EXTERNAL = "big_arrow_anim_pixel";
    private static final String NAME_ANIM_BIG_ARROW = "big_arrow_anim";
    private static final String NAME_ANIM_SAND_GLASS = "sand_glass_anim";
    private static final String NAME_DRAWABLE_SAND_SIMPLE_CLOCK = "sandglass";
    private static final String NAME_DRAWABLE_SAND_EXTERNAL_CLOCK = "sandglass_pixel";
    private static final String NAME_DRAWABLE_ROUND_SIMPLE_CLOCK = "round_the_clock";
    private static final String NAME_DRAWABLE_ROUND_EXTERNAL_CLOCK = "round_the_clock_pixel";
    private static final String NAME_DRAWABLE_SMALL_ARROW_EXTERNAL = "small_arrow_pixel";
    private static final String NAME_DRAWABLE_SMALL_ARROW_SIMPLE = "small_arrow";
    private static final String NAME_DRAWABLE_BIG_ARROW_EXTERNAL = "big_arrow_pixel";
    private static final String NAME_DRAWABLE_BIG_ARROW_SIMPLE = "big_arrow";
    private static final String BACK_COLOR_WAITING_SCREEN = "#77221133";
    private static final String TAG = "WaitingScreen";
    /**
     * Root overlay returned by createWaiting; set to null by destroy.
     */
    private ViewGroup waitingPanel = null;
    /**
     * Mirrors the panel's visibility so waitingShow and waitingHide skip setVisibility when
     * nothing would change; also the object both lock on.
     */
    Boolean visiblewaitingPanel = false;
    /**
     * While true, showWaiting leaves the panel as it is; changed only through blockWaiting.
     */
    boolean blockVisibleWaitingPanel = false;

    private static final void Log(String msg){
        Log.e(TAG, msg);
    }

    public WaitingScreen(Context context, ViewGroup mainlayout, Utils.ScreenInfo si) {
        super();
        waitingPanel = createWaiting(context, si);
        waitingPanel.setVisibility(View.GONE);
        visiblewaitingPanel = false;
        mainlayout.addView(waitingPanel);
        // The panel is already GONE and the flag false, so this call finds nothing to hide and the
        // overlay starts hidden.
        waitingHide();
    }

    private ImageView createImageView(Context context, Bitmap bitmap, int x, int y, int w, int h) {
        final ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        // AbsoluteLayout params place the image at pixel offset (x, y) inside the panel with size
        // w by h.
        image.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
        return image;
    }


    @SuppressWarnings("ResourceAsColor")
    private AbsoluteLayout createWaiting(Context context, Utils.ScreenInfo si) {
        final AbsoluteLayout view = new AbsoluteLayout(context);
        // RelativeLayout params fill the parent, so the background covers all of mainlayout.
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        view.setBackgroundColor(Color.parseColor(BACK_COLOR_WAITING_SCREEN));

        String sVariant = Game.getGameResource().getString("GameShortVariant", "");
        // Variant "x" selects the "_pixel" drawables and arrow animations; any other value selects
        // the plain set. The sand glass animation is the same for both.
        boolean externalVersion = sVariant.compareTo("x") == 0;

        Bitmap waitingBmClock;
        Bitmap waitingBmSmallArrow;
        Bitmap waitingBmBigArrow;
        Bitmap waitingBmSandGlass;

        String name_to_res = null;
        String name_anim_res = null;
        int ringId;
        int sandGlassId;
        int smallArrowId;
        int bigArrowId;
        int sandGlassAnimId;
        int smallArrowAnimId;
        int bigArrowAnimId;
        // Every id is resolved before any bitmap is decoded, so one missing resource returns the
        // bare panel instead of a partial clock.
        try {
            name_to_res = externalVersion ? NAME_DRAWABLE_ROUND_EXTERNAL_CLOCK : NAME_DRAWABLE_ROUND_SIMPLE_CLOCK;
            ringId = Game.getGameResource().getDrawableId(name_to_res);
            name_to_res = externalVersion ? NAME_DRAWABLE_SAND_EXTERNAL_CLOCK : NAME_DRAWABLE_SAND_SIMPLE_CLOCK;
            sandGlassId = Game.getGameResource().getDrawableId(name_to_res);
            name_to_res = externalVersion ? NAME_DRAWABLE_SMALL_ARROW_EXTERNAL : NAME_DRAWABLE_SMALL_ARROW_SIMPLE;
            smallArrowId = Game.getGameResource().getDrawableId(name_to_res);
            name_to_res = externalVersion ? NAME_DRAWABLE_BIG_ARROW_EXTERNAL : NAME_DRAWABLE_BIG_ARROW_SIMPLE;
            bigArrowId = Game.getGameResource().getDrawableId(name_to_res);
            name_anim_res = NAME_ANIM_SAND_GLASS;
            sandGlassAnimId = Game.getGameResource().getAnimId(name_anim_res);
            name_anim_res = externalVersion ? NAME_ANIM_SMALL_ARROW_EXTERNAL : NAME_ANIM_SMALL_ARROW;
            smallArrowAnimId = Game.getGameResource().getAnimId(name_anim_res);
            name_anim_res = externalVersion ? NAME_ANIM_BIG_ARROW_EXTERNAL : NAME_ANIM_BIG_ARROW;
            bigArrowAnimId = Game.getGameResource().getAnimId(name_anim_res);
        } catch (Exception e) {
            e.printStackTrace();
            // Without its images the panel is only the dimmed background.
            Log("resources from HelperLayouts");
            return view;
        }

        waitingBmClock = BitmapFactory.decodeResource(context.getResources(), ringId);
        waitingBmSmallArrow = BitmapFactory.decodeResource(context.getResources(), smallArrowId);
        waitingBmBigArrow = BitmapFactory.decodeResource(context.getResources(), bigArrowId);
        waitingBmSandGlass = BitmapFactory.decodeResource(
                context.getResources(), sandGlassId);

        // Every bitmap is scaled by (screen width + height) / 4000, e.g. 1280x720 gives 0.5; cw/ch
        // and sw/sh are half the scaled sizes of the clock and the sand glass.
        float hard = (si.mScreenWidth + si.mScreenHeight) / 4000.0f;
        float mx = si.mScreenWidth / 2.0f;
        float my = si.mScreenHeight / 2.0f;
        float cw = waitingBmClock.getWidth() / 2.0f * hard;
        float ch = waitingBmClock.getHeight() / 2.0f * hard;

        float sw = waitingBmSandGlass.getWidth() / 2.0f * hard;
        float sh = waitingBmSandGlass.getHeight() / 2.0f * hard;

        // dltX and dltY are fixed fractions of the combined half-sizes that move the clock up and
        // right and the sand glass down and left of the centre so they overlap. With a 200x200
        // clock, a 100x160 sand glass and scale 0.5: dx 75, dy 90, dltX about 58.2, dltY 36.
        float dx = cw + sw;
        float dy = ch + sh;
        float dltX = dx * 76.0f / 49.0f / 2.0f;
        float dltY = dy * 4.0f / 5.0f / 2.0f;

        // Continuing the example on 1280x720, the clock box starts at (619, 292) with size
        // 100x100.
        int x1 = (int) (mx - cw + dltX / 2.0f);
        int y1 = (int) (my - ch - dltY / 2.0f);
        int cx = (int) (2.0f * cw);
        int cy = (int) (2.0f * ch);

        // Ring and both hands get the same box, so the hand images sit exactly over the ring.
        final ImageView ringView = createImageView(context, waitingBmClock, x1, y1, cx, cy);
        final ImageView smallArrowView = createImageView(context, waitingBmSmallArrow, x1, y1, cx, cy);
        final ImageView bigArrowView = createImageView(context, waitingBmBigArrow, x1, y1, cx, cy);

        Animation anim = AnimationUtils.loadAnimation(context, smallArrowAnimId);
        smallArrowView.setAnimation(anim);

        final Animation animBigArrow = AnimationUtils.loadAnimation(context, bigArrowAnimId);
        bigArrowView.setAnimation(animBigArrow);

        // x1 and y1 are reused for the sand glass box; in the example it starts at (585, 338) with
        // size 50x80.
        x1 = (int) (mx - sw - dltX / 2.0f);
        y1 = (int) (my - sh + dltY / 2.0f);
        // Adding order is drawing order: ring, small hand, big hand, with the sand glass added
        // last and drawn on top.
        view.addView(ringView);
        view.addView(smallArrowView);
        view.addView(bigArrowView);

        int cxs = (int) (2.0f * sw);
        int cys = (int) (2.0f * sh);
        final ImageView sandGlassImg = createImageView(context, waitingBmSandGlass, x1, y1, cxs, cys);

        Animation animSandGlass = AnimationUtils.loadAnimation(context, sandGlassAnimId);
        sandGlassImg.setAnimation(animSandGlass);
        view.addView(sandGlassImg);

        return view;
    }

    private boolean waitingHide() {
        // Changes the flag only when the panel is shown and returns the resulting state, which is
        // always false here.
        synchronized (visiblewaitingPanel) {
            if (visiblewaitingPanel) {
                waitingPanel.setVisibility(View.GONE);
                visiblewaitingPanel = false;
            }
            return visiblewaitingPanel;
        }
    }

    private boolean waitingShow() {
        // Mirror of waitingHide; always returns true.
        synchronized (visiblewaitingPanel) {
            if (!visiblewaitingPanel) {
                waitingPanel.setVisibility(View.VISIBLE);
                visiblewaitingPanel = true;
            }
            return visiblewaitingPanel;
        }
    }

    /**
     * Blocking hides the panel at once; unblocking does not show it again, so a later
     * showWaiting(true) is needed.
     */
    public void blockWaiting(boolean block) {
        blockVisibleWaitingPanel = block;
        if (blockVisibleWaitingPanel) {
            waitingHide();
        }
    }

    /**
     * Detaches the panel from its parent before removing its children, then drops the reference;
     * any exception is printed and swallowed.
     */
    public void destroy() {
        try {
            if (waitingPanel != null) {
                final ViewManager manager = (ViewManager) waitingPanel.getParent();
                if (manager != null) {
                    manager.removeView(waitingPanel);
                }
                waitingPanel.removeAllViews();
                waitingPanel = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the visibility state after the request; while blocked, nothing changes and the
     * requested value comes back as given, so showWaiting(true) returns true while the panel stays
     * hidden.
     */
    public boolean showWaiting(boolean show) {
        if (!blockVisibleWaitingPanel) {
            if (show) {
                show = waitingShow();
            } else {
                show = waitingHide();
            }
        }
        return show;
    }
}
