package com.minenor.jobs;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.FrameLayout;
import com.minenor.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimScratchTest {
    int repeats;
    @Test
    public void anim() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout f = new FrameLayout(a);
        final ImageView v = new ImageView(a);
        f.addView(v);
        a.setContentView(f);
        final Animation a1 = AnimationUtils.loadAnimation(a, R.anim.rotacion_chupeta);
        final Animation a2 = AnimationUtils.loadAnimation(a, R.anim.rotacion_chupeta_2);
        a1.setRepeatCount(Animation.INFINITE);
        a2.setRepeatCount(Animation.INFINITE);
        Animation.AnimationListener l = new Animation.AnimationListener() {
            public void onAnimationStart(Animation x) {}
            public void onAnimationEnd(Animation x) {}
            public void onAnimationRepeat(Animation x) {
                repeats++;
                if (repeats < 5 || repeats % 1000 == 0) System.out.println("ANIMX repeat " + repeats + " of " + (x == a1 ? 1 : 2) + " at " + android.os.SystemClock.uptimeMillis() + " start " + x.getStartTime());
                if (repeats > 20000) return;
                v.startAnimation(x == a1 ? a2 : a1);
            }
        };
        a1.setAnimationListener(l);
        a2.setAnimationListener(l);
        v.startAnimation(a2);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            System.out.println("ANIMX step " + i + " repeats " + repeats);
        }
    }
}
