package com.wellelor;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the application, then the launcher activity) and lets its
 * background tasks and main-thread messages run.
 */
public class AppRunner {

    /** The variant the build selected for this run: patient, doctor, dermtech or skin. */
    public static String variant() {
        return System.getProperty("variant", "patient");
    }

    /** Throwables that reached a thread's end uncaught since the last start. */
    public static final List<Throwable> crashes = new ArrayList<>();

    /** The sign-in screen startLogin started, so a test can rebuild it as a rotation does. */
    public static org.robolectric.android.controller.ActivityController<LoginActivity> login;

    public static LoginActivity startLogin() {
        // Mixpanel's handler ends the process on an uncaught exception: record it instead.
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            throwable.printStackTrace();
            crashes.add(throwable);
        });
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        settle(() -> activity.getFragment() != null && activity.getFragment().getView() != null);
        return activity;
    }

    /**
     * Taps the view until the activity starts another screen: the spots list's rows open nothing
     * while its sync loads the images.
     */
    public static void tapUntilStarted(android.app.Activity activity, java.util.function.Supplier<View> view) {
        if (!settle(() -> {
            view.get().performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        })) throw new AssertionError("no screen started by " + activity);
    }

    /**
     * Forgets the app's static state (open databases, session, selection, the list's delete mode,
     * the help overlay, the menu's screen), as a new process would.
     */
    public static void freshProcess() throws Exception {
        // what an earlier test left in AsyncTask's serial queue runs out first, or it would hold up this test's tasks
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(60, java.util.concurrent.TimeUnit.SECONDS);
        Class<?>[] classes = {WoundDatabaseHandler.class, CheckupDatabaseHandler.class, ImageDatabaseHandler.class,
                SyncDatabaseHandler.class, DiagnosisDatabaseHandler.class, SelfExamDatabaseHandler.class,
                BodyPartDatabaseHandler.class, GalleryDatabaseHandler.class, PermissionsDatabaseHandler.class,
                PageChangeClickListener.Current.class, HttpRequest.class, UserDatabaseUtil.class, LoginActivity.class,
                GuideActivity.class, ListViewAdapter.class, NavigationMenu.class, SyncPushService.class};
        for (Class<?> type : classes) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && (field.getType() == boolean.class || !field.getType().isPrimitive() && !field.getType().isEnum())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        }
        BaseActivity.isRunningInForeground = -1;
        org.robolectric.shadows.ShadowDialog.reset();
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static boolean settle(Condition condition) {
        return settle(condition, 30000);
    }

    /** Lets the app run for a while (for what must not happen), as settle with nothing to wait for. */
    public static void idle() {
        settle(() -> false, 10000);
    }

    private static boolean settle(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The texts and hints of the visible text views below the given view, in screen order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
