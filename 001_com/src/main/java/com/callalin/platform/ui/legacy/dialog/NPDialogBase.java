/*
 * Deprecated base for legacy dialogs that run either as a real dialog or as an embedded view;
 * embedded mode is NXPDialogFragment's getShowsDialog being false. Subclasses supply createView.
 * The base skips creation after a state restore or when the activity is not running, and it
 * prepares a loading indicator for either mode. It can pause and resume WebView timers with the
 * fragment lifecycle and runs the dispatchResultOnTeardown hook once from onDestroy. It routes
 * dismissal through an optional delegate.
 */
package com.callalin.platform.ui.legacy.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.core.util.NXPackageUtil;
import com.callalin.platform.ui.R;

@Deprecated
public abstract class NPDialogBase extends NXPDialogFragment {
    public static final String TAG = "NPDialogBase";

    /**
     * Used only in dialog mode; embedded mode shows the controller's progress overlay instead.
     */
    protected NPLoadingDialog progressDialog;
    /**
     * Created here only when the WebView timer setting is on, and used to pause and resume WebView
     * timers, which Android applies to all WebViews in the process.
     */
    protected WebView webView;
    protected View backButton;
    protected View closeButton;

    protected Context applicationContext;

    private NPDialogDismissDelegate dismissDelegate;

    private boolean enableWebViewTimer;

    /**
     * Makes sure dispatchResultOnTeardown runs at most once, even if onDestroy is reached again.
     */
    private boolean didDispatchResultOnTeardown = false;

    public void setDismissDelegate(NPDialogDismissDelegate delegate) {
        this.dismissDelegate = delegate;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        ToyLog.dd("onCreateDialog(). saved Instance State : " + savedInstanceState + ", child class : " + this);

        if (savedInstanceState != null || isNotRunningActivity()) {
            /**
             * 저장된 상태에서 복원되었거나 액티비티가 실행 중이 아니면 보여주지 않도록 한다.
             * 이때, 보여주지 않은 상태로 고정시켜 둔다.
             */
            setShowsDialog(false);
            // With showsDialog now false, onCreateView takes the embedded path, returns null for
            // the same reason, and onActivityCreated then dismisses because there is no view.
            return null;
        }

        Activity activity = getActivity();

        initBaseFields(activity);

        // The Dialog comes from NXPDialogFragment, which routes back and escape keys to
        // onBackPressed.
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window == null) {
            return dialog;
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ToyLog.d("onCreateView(). saved Instance State : " + savedInstanceState + ", child class : " + this);

        if (!isEmbeddedMode()) {
            // In dialog mode a null dialog means onCreateDialog declined to build one, so no view
            // is built either.
            if (getDialog() == null) {
                return null;
            }

            return createView(inflater, container);
        }

        if (savedInstanceState != null || isNotRunningActivity()) {
            return null;
        }

        Activity ownerActivity = getActivity();
        initBaseFields(ownerActivity);
        // The root is ensured before content is attached and finished last. The content is
        // inflated with the dialog theme so that it is styled as it would be inside the dialog.
        ensureEmbeddedRootView();
        attachEmbeddedContentView(createView(applyDialogTheme(inflater), container));
        return finishEmbeddedRootView();
    }

    private void initBaseFields(Activity activity) {
        if (activity == null) {
            return;
        }

        applicationContext = activity.getApplicationContext();

        if (progressDialog == null) {
            progressDialog = new NPLoadingDialog(activity, getToyDefaultTheme(activity));
        }

        // The setting is read again on every call, but the WebView is created only once.
        enableWebViewTimer = NXPApplicationConfigManager.getInstance().getWebViewTimerEnabled();
        if (webView == null && enableWebViewTimer) {
            webView = new WebView(activity);
        }

        // Turns on WebView content debugging for the whole process when NXPackageUtil reports the
        // controller app installed.
        if (NXPackageUtil.isToyControllerAppInstalled(activity.getPackageManager())) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dismisses when creation was skipped, that is when embedded mode has no view or dialog
        // mode has no dialog. Only then is the activityCreated hook skipped.
        if (isEmbeddedMode()) {
            if (getView() == null) {
                dismiss();
                return;
            }
        } else if (getDialog() == null) {
            dismiss();
            return;
        }


        activityCreated();
    }

    protected void activityCreated() {}

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null && enableWebViewTimer) {
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null && enableWebViewTimer) {
            webView.pauseTimers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        android.app.Dialog dialog = getDialog();
        if (dialog == null) {
            /**
             * 다이얼로그가 없는 임베디드 모드에서 액티비티가 실행 중이 아니면 닫는다.
             */
            if (isEmbeddedMode() && isNotRunningActivity()) {
                dismiss();
            }
            return;
        }

        // Stretches the dialog window to fill the screen in both directions.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        if (isNotRunningActivity()) {
            // This closes the Dialog object directly rather than calling this class's dismiss, so
            // the dismiss delegate is not invoked here.
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (!didDispatchResultOnTeardown) {
            didDispatchResultOnTeardown = true;
            dispatchResultOnTeardown();
        }

        super.onDestroy();
    }

    /**
     * In embedded mode this only toggles the overlay. In dialog mode it shows the loading dialog
     * if it is not already showing, and logs when the dialog was never created.
     */
    protected void showProgressDialog() {
        if (isEmbeddedMode()) {
            setEmbeddedProgressVisible(true);
            return;
        }

        if (progressDialog == null) {
            ToyLog.d("progressDialog is null.");
            return;
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        if (isEmbeddedMode()) {
            setEmbeddedProgressVisible(false);
            return;
        }

        if (progressDialog == null) {
            ToyLog.d("progressDialog is null.");
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected boolean isShowingProgressDialog() {
        if (isEmbeddedMode()) {
            return isEmbeddedProgressVisible();
        }

        if (progressDialog == null) {
            return false;
        }

        return progressDialog.isShowing();
    }

    protected void dispatchResultOnTeardown() {

    }

    protected Handler getMainHandler() {
        return NXActivityUtil.getMainHandler();
    }

    protected void runOnUiThread(Runnable runnable) {
        NXActivityUtil.runOnUiThread(runnable);
    }

    /**
     * True when there is no activity or it is finishing. From API 17 a destroyed activity also
     * counts; below that only the first two checks apply.
     */
    protected boolean isNotRunningActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return true;
        }

        if (activity.isFinishing()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }
        return false;
    }

    protected boolean isRunningActivity() {
        return !isNotRunningActivity();
    }

    public static int getToyDefaultTheme(Activity activity) {

        // The theme follows the host window: when FLAG_FULLSCREEN is set, the fullscreen theme is
        // used so the dialog does not bring back the status bar styling.
        if((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            return R.style.ToyDialogThemeFullScreen;
        }
        else {
            return R.style.ToyDialogTheme;
        }
    }

    @Override
    public void dismiss() {
        // Destroys and drops the WebView used for timer control, so its native resources go and
        // onResume and onPause stop touching timers.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        // A delegate replaces the normal dismissal entirely. Without one, dismissAllowingStateLoss
        // is used so dismissing after the state is saved does not throw.
        if (dismissDelegate != null) {
            dismissDelegate.dismiss();
        } else {
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * The parameter shadows the webView field. INVISIBLE, rather than GONE, keeps the button's
     * space in the layout when there is no history.
     */
    public void checkCanGoBack(WebView webView) {
        if (backButton == null) {
            return;
        }

        if (webView.canGoBack()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }


    public interface NPDialogDismissDelegate {
        void dismiss();
    }

}
