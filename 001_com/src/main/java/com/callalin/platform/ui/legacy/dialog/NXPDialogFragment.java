/*
 * Deprecated DialogFragment that can appear as a normal window dialog or be added as an embedded
 * view through NUIEmbeddedMode; isEmbeddedMode means getShowsDialog is false.
 * NUIEmbeddedController owns the embedded root view, content and progress overlay. It calls back
 * through its host for the activity, theme and back presses. The content setters and findViewById
 * go to the Dialog when one exists and to the controller otherwise, so subclasses make the same
 * calls in both modes.
 */
package com.callalin.platform.ui.legacy.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.ui.common.embedded.NUIEmbeddedController;
import com.callalin.platform.ui.common.embedded.NUIEmbeddedHost;
import com.callalin.platform.ui.common.embedded.NUIEmbeddedMode;

@Deprecated
public class NXPDialogFragment extends DialogFragment {
    public static final String KEY_THEME = "android:theme";
    /**
     * The anonymous host reads the fragment's activity and theme on each call, so the controller
     * always sees current values.
     */
    private final NUIEmbeddedController embedded = new NUIEmbeddedController(new NUIEmbeddedHost() {
        @Override
        public Activity getEmbeddedHostActivity() {
            return getActivity();
        }

        @Override
        public int getEmbeddedHostTheme() {
            return getTheme();
        }

        @Override
        public void onEmbeddedBackPressed() {
            onBackPressed();
        }
    });

    public static NXPDialogFragment newInstance(int theme) {
        NXPDialogFragment frag = new NXPDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_THEME, theme);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle theArguments;
        if (savedInstanceState == null) {
            theArguments = new Bundle();
        } else {
            theArguments = savedInstanceState;
        }
        // getArguments must be non-null, as newInstance and NUIDatePickerDialog.newInstance
        // ensure, and a missing theme becomes 0. Writing the theme under the key DialogFragment
        // restores its theme from makes super.onCreate apply it. On recreation the value is
        // written into the restored bundle.
        theArguments.putInt(KEY_THEME, getArguments().getInt(KEY_THEME, 0));
        super.onCreate(theArguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NXPDialogFragment fragment = this;
        // Uses getTheme so the dialog window gets the theme set in onCreate.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // 뒤로가기 처리를 프래그먼트의 onBackPressed() 로 위임한다.
                fragment.onBackPressed();
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                // Acts only on the key-up of a tracked, uncancelled back or escape press, and
                // consumes it by returning true.
                if (isCloseKey(keyCode) && event.isTracking() && !event.isCanceled()) {
                    onBackPressed();
                    return true;
                }

                return super.onKeyUp(keyCode, event);
            }
        };
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added after the activity saved its state. An
        // IllegalStateException from the transaction is printed and swallowed, leaving the dialog
        // unshown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showDialog(Activity activity, String tag) {
        // A finishing activity shows nothing. Embedded mode is used only when the subclass allows
        // it and NUIEmbeddedMode reports it enabled for the activity.
        if (activity.isFinishing()) {
            return;
        }

        if (!shouldUseEmbeddedMode(activity)) {
            show(activity.getFragmentManager(), tag);
            return;
        }

        NUIEmbeddedMode.add(activity, this, tag);
    }

    private boolean shouldUseEmbeddedMode(Activity activity) {
        return supportsEmbeddedMode() && NUIEmbeddedMode.isEnabled(activity);
    }

    protected final boolean isEmbeddedMode() {
        // Because this only looks at getShowsDialog, a dialog that NPDialogBase suppressed with
        // setShowsDialog(false) also reads as embedded.
        return !getShowsDialog();
    }

    protected final void setEmbeddedProgressVisible(boolean isVisible) {
        embedded.setProgressVisible(isVisible, getSupportLayoutInflater());
    }

    protected final boolean isEmbeddedProgressVisible() {
        return embedded.isProgressVisible();
    }

    protected final LayoutInflater applyDialogTheme(LayoutInflater inflater) {
        return embedded.applyDialogTheme(inflater);
    }

    protected final ViewGroup ensureEmbeddedRootView() {
        return embedded.ensureRootView();
    }

    protected final void attachEmbeddedContentView(View contentView) {
        embedded.attachContentView(contentView);
    }

    protected final View finishEmbeddedRootView() {
        return embedded.finishRootView();
    }

    protected final void setDialogContentView(int layoutResId) {
        // With no Dialog, the layout is inflated by the controller through the themed support
        // inflater.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setContentView(layoutResId);
            return;
        }

        embedded.setContentView(layoutResId, getSupportLayoutInflater());
    }

    protected final void setDialogContentView(View view) {
        if (view == null) {
            return;
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setContentView(view);
            return;
        }

        embedded.setContentView(view);
    }

    @SuppressWarnings("unused")
    protected final void setDialogContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if (view == null) {
            return;
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setContentView(view, layoutParams);
            return;
        }

        embedded.setContentView(view, layoutParams);
    }

    @SuppressWarnings("unchecked")
    protected final <T extends View> T findViewById(int id) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            return (T) dialog.findViewById(id);
        }

        View rootView = getView();
        if (rootView == null) {
            rootView = embedded.rootViewOrNull();
        }

        if (rootView == null) {
            return null;
        }

        return (T) rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        // The controller gets hooks on both sides of the fragment's own view teardown.
        embedded.beforeDestroyView();
        super.onDestroyView();
        embedded.afterDestroyView();
    }

    public void onBackPressed() {
        ToyLog.d(this.getClass().getSimpleName()+" is dismiss");
        dismissAllowingStateLoss();
    }

    public boolean isLandscape() {
        // Requires an attached activity; getActivity returning null would throw.
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public final LayoutInflater getSupportLayoutInflater() {
        LayoutInflater layoutInflater;
        // Fragment.getLayoutInflater exists only from API 26, so older devices use the activity's
        // inflater. In embedded mode the dialog theme is then applied on top.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            layoutInflater = this.getLayoutInflater();
        } else {
            layoutInflater = getActivity().getLayoutInflater();
        }

        if (isEmbeddedMode()) {
            return applyDialogTheme(layoutInflater);
        }

        return layoutInflater;
    }

    private boolean isCloseKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    /**
     * Subclasses return false to always show as a normal dialog, even when NUIEmbeddedMode is
     * enabled.
     */
    protected boolean supportsEmbeddedMode() {
        return true;
    }
}
