/*
 * Shows an account menu in a dialog whose content comes from a swappable state object. newInstance
 * picks the starting state from the session login type and the authentication environment, packs
 * the options into arguments, and attaches the state, login delegate and result listener.
 * accountMenuState is assigned only there and in changeState, so the dialog must come from
 * newInstance before activityCreated runs. activityCreated asks the state for its view, adds a
 * hidden full-size progress bar over it and installs it, and changeState later swaps states in the
 * same way. The result reaches the caller at most once, and teardown sends a user-cancel result if
 * nothing was delivered before.
 */
package com.callalin.platform.ui.auth.accountmenu

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.requestpostman.constants.NXToyLoginType
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.core.requestpostman.result.NXToyResult
import com.callalin.core.session.NXToySessionManager
import com.callalin.core_ktx.auth.NXPAuthenticationEnvironment
import com.callalin.core_ktx.service.NXPService
import com.callalin.platform.ui.R
import com.callalin.platform.ui.auth.accountmenu.implement.NUIAccountMenuChangeState
import com.callalin.platform.ui.auth.accountmenu.implement.NUIAccountMenuGamaniaState
import com.callalin.platform.ui.auth.accountmenu.implement.NUIAccountMenuInitialState
import com.callalin.platform.ui.auth.accountmenu.implement.NUIAccountMenuPlayNowState
import com.callalin.platform.ui.auth.accountmenu.interfaces.NUIAccountMenuState
import com.callalin.platform.ui.auth.delegate.NUILoginViewDelegate
import com.callalin.platform.ui.base.NUIDialogBase
import com.callalin.platform.ui.common.NUIProgressBar
import com.callalin.platform.ui.interfaces.NUIProgressView
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener
import com.callalin.platform.ui.util.NUILocaleManager
import java.util.ArrayList

class NUIAccountMenuDialog : NUIDialogBase(), NUIProgressView<NUIProgressBar> {

    /**
     * Built on first access with the dialog's activity, so it must not be read before the activity
     * exists. It starts as GONE and fills its parent to cover the content.
     */
    override val progressView by lazy {
        NUIProgressBar(activity).also {
            it.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            it.visibility = View.GONE
        }
    }

    internal lateinit var loginViewDelegate: NUILoginViewDelegate
    /**
     * The active screen logic. It builds the content view, wires the close button and handles back
     * presses and configuration changes.
     */
    private lateinit var accountMenuState: NUIAccountMenuState

    /**
     * Cleared by dispatchResult before the callback is invoked, which makes delivery single-use.
     */
    private var listener: NUILegacyListener? = null

    /**
     * The content view that currently holds the progress bar, so changeState can detach it.
     */
    private var currentView: View? = null

    enum class AccountMenuInitialState(val value: String) {
        GENERAL_STATE("general"),
        PLAYNOW_STATE("playnow"),
        GAMANIA_STATE("gamania");

        companion object {
            /**
             * Maps each wire string to its entry, for example "gamania" to GAMANIA_STATE.
             */
            private val CACHE = entries.associateBy(AccountMenuInitialState::value)

            // Unknown values fall back to the general state
            fun fromString(value: String): AccountMenuInitialState {
                return CACHE[value] ?: GENERAL_STATE
            }
        }
    }

    companion object {
        const val TAG = "NUIAccountMenuDialog"

        const val KEY_MEMBERSHIP = "membershipList"
        const val KEY_USE_NEXON_CI = "useNexonCI"
        const val KEY_INITIAL_STATE = "initialState"
        const val KEY_FORMER_LOGIN_TYPE = "loginType"

        fun newInstance(
            activity: Activity,
            useMembershipList: List<Int>,
            formerLoginType: Int,
            useNexonCI: Boolean = true,
            loginViewDelegate: NUILoginViewDelegate,
            resultListener: NUILegacyListener
        ): NUIAccountMenuDialog {

            // The PlayNow session check comes first, so a PlayNow session in the Gamania
            // environment still opens in PLAYNOW_STATE.
            val initialState = if (NXToyLoginType.LoginTypePlayNow.value == NXToySessionManager.getInstance().session.type) {
                AccountMenuInitialState.PLAYNOW_STATE
            } else if (NXPService.authenticationEnvironment == NXPAuthenticationEnvironment.GAMANIA) {
                AccountMenuInitialState.GAMANIA_STATE
            } else {
                AccountMenuInitialState.GENERAL_STATE
            }

            // Copied into an ArrayList because Bundle.putIntegerArrayList accepts only ArrayList.
            val capabilityMembership = ArrayList(useMembershipList)

            val args = Bundle().apply {
                putInt("android:theme", getToyDefaultTheme(activity))
                putIntegerArrayList(KEY_MEMBERSHIP, capabilityMembership)
                putBoolean(KEY_USE_NEXON_CI, useNexonCI)
                putString(KEY_INITIAL_STATE, initialState.value)
                putInt(KEY_FORMER_LOGIN_TYPE, formerLoginType)
            }


            return NUIAccountMenuDialog().apply {
                arguments = args
                // The state object is chosen here from the same enum that is stored in the
                // arguments as a string.
                this.accountMenuState = when (initialState) {
                    AccountMenuInitialState.GENERAL_STATE -> NUIAccountMenuInitialState()
                    AccountMenuInitialState.PLAYNOW_STATE -> NUIAccountMenuPlayNowState()
                    AccountMenuInitialState.GAMANIA_STATE -> NUIAccountMenuGamaniaState()
                }
                this.loginViewDelegate = loginViewDelegate
                this.listener = resultListener
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View? {
        // Content is not inflated here. It is supplied later by activityCreated through
        // setDialogContentView.
        return view
    }

    override fun activityCreated() {
        val inflatedView: View = accountMenuState.createView(this)
        val inflatedGroup = inflatedView as? ViewGroup
        // The overlay is attached only when the state's root view is a ViewGroup. Otherwise the
        // progress bar has no parent.
        inflatedGroup?.addView(progressView)
        currentView = inflatedView

        setDialogContentView(inflatedView)
        // The close listener is set after the content is installed, so it binds to the view the
        // state just created.
        accountMenuState.setCloseButtonClickListener(::onCloseButton)
    }

    /**
     * Lets a state move the dialog to another state. The new view replaces the content, and the
     * close button is wired again for it.
     */
    fun changeState(state: NUIAccountMenuState) {
        val oldState = accountMenuState
        accountMenuState = state
        val inflatedView: View = accountMenuState.createView(this)

        // Move the progress bar off the previous content view
        if(currentView != null)
            (currentView as? ViewGroup)?.removeView(progressView)
        (inflatedView as? ViewGroup)?.addView(progressView)

        currentView = inflatedView

        setDialogContentView(inflatedView)
        accountMenuState.setCloseButtonClickListener(::onCloseButton)

        // Only a Gamania state gets teardown, and it runs after the new content is in place.
        if (oldState is NUIAccountMenuGamaniaState) {
            oldState.onDestroyView()
        }
    }

    override fun onBackPressed() {
        accountMenuState.onBackPressed(this@NUIAccountMenuDialog)
    }

    private fun onCloseButton(view: View) {
        // Clicks from any view other than closeBtn are ignored.
        if (view.id == R.id.closeBtn) {
            dismissDialog()
        }
    }

    fun getToyResultListener(): NUILegacyListener {
        // Gives states a callback that routes their result through dispatchResult, so it shares
        // the single-use guard.
        return NUILegacyListener { result ->
            dispatchResult(result)
        }
    }

    fun dismissDialog() {
        dismiss()
    }

    override fun dispatchResultOnTeardown() {
        // Does nothing if a result was already delivered, since dispatchResult has cleared the
        // listener.
        listener ?: return

        // The cancel message is read from a localized context, so it follows the SDK locale rather
        // than only the device locale.
        val context = NUILocaleManager.localizedContext(applicationContext)
        val errorCode: Int = NXToyErrorCode.USER_CANCEL.code
        val errorMessage: String = context.getString(R.string.npres_cancel)
        dispatchResult(NXToyResult(errorCode, errorMessage, "", NXToyRequestTag.ShowAccountMenu.value))
    }

    private fun dispatchResult(result: NXToyResult) {
        val callback = listener ?: return
        // Cleared before the call, so a second dispatch, even one started from inside the
        // callback, returns early.
        listener = null
        callback.onResult(result)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only the change and PlayNow states are told about configuration changes. Other states
        // keep their current view.
        if (accountMenuState is NUIAccountMenuChangeState) {
            (accountMenuState as NUIAccountMenuChangeState).onConfigurationChanged(activity)
        }

        if (accountMenuState is NUIAccountMenuPlayNowState) {
            (accountMenuState as NUIAccountMenuPlayNowState).onConfigurationChanged(activity)
        }
    }
}
