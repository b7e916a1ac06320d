package com.minenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric the way Android does: the launcher intent, every activity the app starts (with
 * results handed back), the permissions it asks for allowed as a user who taps Allow would, and the main looper
 * kept running in step with real time so that network replies arrive.
 */
public class AppDriver {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        boolean shown;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Object> answeredPermissions = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private boolean away;

    /** Starts the app from its launcher, with the permissions it asks for allowed by the user. */
    public Activity launch() {
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
    }

    /** Starts an activity of the app as Android would for this intent (a push, a link, a launcher tap). */
    public Activity start(Intent intent, Activity caller) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("[driver] not an activity of the app: " + intent);
            return null;
        }
        // CLEAR_TOP | SINGLE_TOP: the screens above a running one of this type close and it gets the intent
        int reuse = (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & reuse) == reuse; i--) {
            Activity running = stack.get(i).controller.get();
            if (running.getClass() == type && !running.isFinishing()) {
                for (int j = stack.size() - 1; j > i; j--) {
                    stack.get(j).controller.get().finish();
                }
                stack.get(i).controller.newIntent(intent);
                if (away) {
                    away = false;
                    stack.get(stack.size() - 1).controller.restart().resume();
                }
                closeFinished();
                return top();
            }
        }
        Entry below = stack.isEmpty() || away ? null : stack.get(stack.size() - 1);
        away = false;
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.pause();
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, intent).create(), caller, intent);
        stack.add(entry);
        // as on a device, an activity that finishes while it is created is never resumed nor shown
        if (!entry.controller.get().isFinishing()) {
            entry.controller.start().postCreate(null);
            entry.shown = true;
            if (!entry.controller.get().isFinishing()) {
                entry.controller.resume().visible().windowFocusChanged(true);
            }
        }
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
        }
        return top();
    }

    /** Leaves the app with the home button: the screen in front stops, the app's screens stay. */
    public void home() {
        stack.get(stack.size() - 1).controller.pause().stop();
        away = true;
    }

    /** Something covers part of the screen in front for a while (a dialog-styled screen, another window): it pauses, then resumes. */
    public void coverPartly() {
        stack.get(stack.size() - 1).controller.pause().resume();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Keeps the app running for this much real time. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Keeps the app running until the condition holds or the time is up; tells which. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs until an activity of this type is in front. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        runUntil(() -> type.isInstance(top()), millis);
        return type.isInstance(top()) ? type.cast(top()) : null;
    }

    private void step() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        allowPermissions();
        followStartedActivities();
        closeFinished();
    }

    private void allowPermissions() {
        for (Entry entry : new ArrayList<>(stack)) {
            Activity activity = entry.controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !answeredPermissions.contains(request)) {
                answeredPermissions.add(request);
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    private void followStartedActivities() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = null;
            // Robolectric keeps one list of started-for-result intents for all activities: the caller is the one in front
            for (int i = stack.size() - 1; i >= 0 && caller == null; i--) {
                Entry entry = stack.get(i);
                ShadowActivity.IntentForResult forResult = shadowOf(entry.controller.get()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(entry.controller.get()).getNextStartedActivityForResult();
                    caller = entry.controller.get();
                }
            }
            start(next, caller);
        }
    }

    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            (entry.shown ? entry.controller.pause().stop() : entry.controller).destroy();
            if (entry.caller != null && !entry.caller.isFinishing()) {
                shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
        }
    }

    /** Runs the action with System.exit kept from ending the JVM; the status the app exited with, else -1. */
    public static int exitStatus(Runnable action) {
        SecurityManager none = System.getSecurityManager();
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
            // the app called System.exit
        } finally {
            System.setSecurityManager(none);
        }
        return exit[0];
    }

    /** Closes the app's activities, as leaving the app does. */
    public void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.remove(i);
            entry.controller.get().finish();
            (entry.shown ? entry.controller.pause().stop() : entry.controller).destroy();
        }
    }

    /** The root view of what is in front: a showing dialog, else the top activity. */
    public View front() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** The texts shown in front, one per line. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        collectTexts(front(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Writes a PNG picture of what is in front. */
    public void screenshot(File file) throws Exception {
        View root = front();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
