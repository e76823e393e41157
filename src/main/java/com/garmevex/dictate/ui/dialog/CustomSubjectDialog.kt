/*
 * Shows a full-screen form for a subject's name, id and, in medical mode, birth date, and hands
 * the entered subject back as a SubmitAction result keyed by the class name. Setup waits for the
 * card view's first global layout. At that point LayoutListener restores state from the arguments
 * and the saved bundle, sets up the QR button and autocomplete, applies mode-specific hints and
 * 100-character filters, and fades the form in. Click handlers and initial focus are attached only
 * when that fade ends. RememberSubjectsPresenter supplies remembered subjects to the autocomplete
 * adapters through getSubjects, and both submit and dismiss leave through the same two-stage
 * fade-out before navigating back.
 */
package com.garmevex.dictate.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.common.navigation.CameraReaderNavigation
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.subject.adapter.RememberSubjectAdapter
import com.garmevex.dictate.subject.adapter.SubjectDataSource
import com.garmevex.dictate.subject.adapter.SubjectType
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.KeyboardUtils
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.common.util.TextFieldHelper
import com.garmevex.dictate.common.util.setListener
import com.garmevex.dictate.di.component.DaggerSubjectComponent
import com.garmevex.dictate.di.component.SubjectComponent
import com.garmevex.dictate.di.module.SubjectModule
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.presenter.RememberSubjectsPresenter
import com.garmevex.dictate.ui.fragment.ComponentProvider
import com.garmevex.dictate.ui.view.custom.InstantAutoCompleteTextView
import com.garmevex.dictate.ui.view.custom.PrefixTextInputEditText
import com.garmevex.dictate.ui.view.custom.RightButtonTextInputEditText
import java.io.Serializable
import javax.inject.Inject

class CustomSubjectDialog : BaseDialog(), RememberSubjectsPresenter.RememberSubjectView,
    SubjectDataSource {
    /**
     * Built lazily on first access, which is the inject call in onCreate. It is parented on the
     * app component found through ComponentProvider for this fragment.
     */
    private val component: SubjectComponent by lazy {
        DaggerSubjectComponent.builder()
            .parent(ComponentProvider.componentOf(this).appComponent())
            .module(SubjectModule())
            .build()
    }

    /**
     * Set by component.inject in onCreate. It must not be touched before that call, or the
     * lateinit access throws.
     */
    @Inject
    lateinit var rememberSubjectsPresenter: RememberSubjectsPresenter

    // States
    private var medicalMode = true
    /**
     * Only changed by restoreState. It controls whether the QR icon and its click handler are
     * installed.
     */
    private var qrCodeEnabled = false
    /**
     * Holds the subject most recently restored from a bundle or built for saving. It is
     * overwritten on every save.
     */
    private var lastSubject: Subject? = null
    /**
     * Read from the presenter in onViewCreated. It gates the autocomplete setup and the early
     * return in focusFirstEmptyField, so it must be set before LayoutListener runs.
     */
    private var rememberSubjectsEnabled = false

    override fun getLayoutId(): Int = R.layout.dialog_custom_subject

    override fun ready() = isAdded

    /**
     * Data source for both RememberSubjectAdapter instances, which are created with this dialog as
     * their source. Each call asks the presenter again.
     */
    override fun getSubjects(): List<Subject> = rememberSubjectsPresenter.findLastSubjects()

    /**
     * The delay argument plays no part; closing always uses the fixed 200 ms plus 200 ms fade in
     * hideWithAnimation.
     */
    override fun close(delay: Long) {
        hideWithAnimation()
    }

    /**
     * Switches the activity's shared window to resize mode so the keyboard shrinks the form
     * instead of covering it. onDestroy sets pan mode back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val window = requireActivity().window
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Injection runs before super.onCreate so the presenter exists by the time attachView and
        // any later lifecycle callbacks use it.
        component.inject(this)
        super.onCreate(savedInstanceState)
        rememberSubjectsPresenter.attachView(this)
    }

    override fun usesTransparentStatus() = true
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The activity window outlives this dialog, so its soft-input mode is put back to pan here.
     * Without this, every later screen would keep resize mode.
     */
    override fun onDestroy() {
        val window = requireActivity().window
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be read here, before the layout listener fires, because setupAutoCompleteFields and
        // focusFirstEmptyField both depend on it.
        rememberSubjectsEnabled = rememberSubjectsPresenter.rememberSubjectsEnabled()
        if (rememberSubjectsEnabled) {
            rememberSubjectsPresenter.findLastSubjects()
        }
        AnalyticsTracker.trackScreen(activity, "Subject Dialog screen")
        // Setup is hung on the card view's global layout rather than done inline, so it only runs
        // once views are measured and attached.
        val cardView: View = requireView().findViewById(ViewIds.cardView)
        // The listener is registered only while the fragment is attached. Otherwise no setup,
        // restore or fade-in ever happens for this view.
        if (isAdded) {
            val globalLayoutListener = LayoutListener(
                this, cardView, this, view, savedInstanceState
            )
            cardView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A fresh Subject is filled from the current field text on each save, so what is restored
        // is exactly what was on screen.
        val subject = Subject()
        lastSubject = subject
        lastSubject?.let {
            outState.putBoolean("medicalMode", medicalMode)
            outState.putBoolean("qrCodeEnabled", qrCodeEnabled)
            // Each field is read only if the view still exists and the helper returns text. On
            // null the Subject keeps its default value for that field.
            val name = view?.findViewById<TextInputLayout>(
                ViewIds.nameTextInputLayout
            )?.let { view ->
                TextFieldHelper.getText(
                    view
                )
            }
            if (name != null) {
                it.name = name
            }
            val id = view?.findViewById<TextInputLayout>(
                ViewIds.medicalRegisterNumberTextInputLayout
            )?.let { view ->
                TextFieldHelper.getText(
                    view
                )
            }
            if (id != null) {
                it.visitorId = id
            }
            // Birth is saved only in medical mode, which matches the field being hidden (GONE) in
            // the other mode.
            if (medicalMode) {
                val birth = view?.findViewById<TextInputLayout>(
                    ViewIds.birthTextInputLayout
                )?.let { view ->
                    TextFieldHelper.getText(
                        view
                    )
                }
                if (birth != null) {
                    it.birth = birth
                }
            }
            // Written under "subject", the key restoreState reads and then removes from the
            // bundle.
            outState.putParcelable("subject", it)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Called only from the fade-in end callback in LayoutListener, so the dialog cannot be
     * dismissed or submitted while it is still fading in.
     */
    private fun setupClickListeners() {
        // Hide keyboard and close dialog when clicked on empty space.
        for (view in arrayOf<View>(
            requireView().findViewById(ViewIds.container),
            requireView().findViewById(ViewIds.cancel)
        )) {
            // The outer container and the cancel button share one dismiss path: hide the keyboard,
            // then run the two-stage fade-out.
            view.setOnClickListener(DismissClickListener(view, this))
        }
        // Hide keyboard when clicked on empty space in dialog.
        requireView().findViewById<ViewGroup>(ViewIds.innerContainer)
            .setOnClickListener {
                // Taps inside the form but outside a field only hide the keyboard. Without this
                // listener they would not be consumed by the inner container.
                KeyboardUtils.hideKeyboard(this@CustomSubjectDialog,
                    requireView().findViewById(
                        ViewIds.innerContainer
                    ))
            }
        // Send has no validation here; empty fields produce a subject with empty strings, since
        // readText maps null to "".
        requireView().findViewById<Button>(ViewIds.send).setOnClickListener { submitSubject() }
    }

    /**
     * Disabling container, cancel and send first means a second tap during the fade-out cannot
     * post a second result or start a second close.
     */
    private fun submitSubject() {
        // Taking care of double clicks.
        requireView().findViewById<FrameLayout>(ViewIds.container).setEnabled(false)
        requireView().findViewById<Button>(ViewIds.cancel).setEnabled(false)
        requireView().findViewById<Button>(ViewIds.send).setEnabled(false)

        // Hide soft keyboard
        KeyboardUtils.hideKeyboard(this, view)

        // Build the subject from the form fields and close dialog.
        val readText: (TextInputLayout) -> String = { layout -> TextFieldHelper.getText(layout) ?: "" }

        // When the flavor check passes, the id is read from the prefix field's own text, trimmed,
        // falling back to the layout's text. A non-empty value gets the "GC" prefix, so " 1234 "
        // becomes "GC1234", while blank input stays "". Otherwise the layout text is used as is.
        var visitorId: String =
            if (arrayOf(Product.GALWAY_CLINIC).map { it.flavor }.contains("cappagh")) {
                (this.view?.findViewById<PrefixTextInputEditText>(R.id.medicalRegisterNumberTextInputEditText)
                    ?.text
                    ?.toString()
                    ?.trim() ?: readText(
                    requireView().findViewById<TextInputLayout>(
                        ViewIds.medicalRegisterNumberTextInputLayout
                    )
                ))
                    .takeIf { it.isNotEmpty() }
                    ?.let { "GC$it" }
                    ?: ""
            } else {
                readText(
                    requireView().findViewById<TextInputLayout>(
                        ViewIds.medicalRegisterNumberTextInputLayout
                    )
                )
            }

        // Only name, id and birth come from the form. Every other field is set to an empty string
        // or null, and anonymised is always true for subjects built here.
        val subject = Subject(
            name = readText(
                requireView().findViewById<TextInputLayout>(
                    ViewIds.nameTextInputLayout
                )
            ),
            alternativeId = "",
            imgPath = "",
            visitorId = visitorId,
            birth = readText(
                requireView().findViewById<TextInputLayout>(
                    ViewIds.birthTextInputLayout
                )
            ),
            protocolLocalID = "",
            protocolID = "",
            protocolInfo = null,
            age = "",
            sex = "",
            anonymised = true,
            interpreterLocalID = ""
        )
        // The result is stored under the class name, the same string returned by resultKey and
        // getTag, before the close animation starts.
        setResultValue(className, Action.SubmitAction(subject))
        hideWithAnimation()
    }

    /**
     * Fades the inner card from 1 to 0 over 200 ms, then the outer container from 1 to 0 over 200
     * ms, and only then navigates back, so closing takes about 400 ms in total.
     */
    private fun hideWithAnimation() {
        // Alpha is reset to 1 first so the fade always starts from fully visible, even if the
        // fade-in was cut short.
        requireView().findViewById<ConstraintLayout>(ViewIds.innerContainer).alpha = 1f
        val animatorCardView =
            ViewCompat.animate(requireView().findViewById<ConstraintLayout>(ViewIds.innerContainer))
        animatorCardView.withLayer()
        animatorCardView.alpha(0f)
        animatorCardView.setDuration(200L)
        animatorCardView.setListener({
            // The fragment may have been detached during the first fade. requireView would then
            // throw, so the second stage is skipped.
            if (isAdded) {
                requireView().findViewById<FrameLayout>(ViewIds.container).alpha = 1f
                val animatorContainerView = ViewCompat.animate(requireView().findViewById<FrameLayout>(
                    ViewIds.container
                ))
                animatorContainerView.withLayer()
                animatorContainerView.alpha(0f)
                animatorContainerView.setDuration(200L)
                animatorContainerView.setListener({
                    // The same check applies before navigating back, so a dialog already removed
                    // does not pop the navigator a second time.
                    if (isAdded) {
                        navigator.back()
                    }
                })
                animatorContainerView.start()
            }
        })
        animatorCardView.start()
    }

    private fun setupAutoCompleteFields() {
        // Autocomplete is installed only when remembering is on. Otherwise both fields behave as
        // plain text inputs.
        if (isAdded && rememberSubjectsEnabled) {
            setupNameAutoComplete()
            setupMedicalNumberAutoComplete()
        }
    }

    private fun setupQrCodeButton() {
        // Both the global feature flag and the per-dialog qrCodeEnabled state from the bundle must
        // be true. If either is false, the id field gets neither the icon nor the click handler.
        if (FeatureFlags.isQrEnabled) {
            if (qrCodeEnabled) {
                // The icon is set only while an activity is attached. The click handler below is
                // installed regardless of that check.
                activity?.let { activity ->
                    val drawable: Drawable? = ContextCompat.getDrawable(activity, R.drawable.ic_qrcode_gray)
                    requireView().findViewById<RightButtonTextInputEditText>(
                        ViewIds.medicalRegisterNumberTextInputEditText
                    )
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                }
                requireView().findViewById<RightButtonTextInputEditText>(
                    ViewIds.medicalRegisterNumberTextInputEditText
                )
                    .setOnRightButtonClick {
                        startQrScan()
                    }
            }
        }
    }

    /**
     * Any earlier camera reader result is cleared first, so the observer does not immediately
     * receive a value left over from a previous scan.
     */
    private fun startQrScan() {
        DialogHelper.clearResult(this, CameraReaderDialog.getTag())
        with(CameraReaderNavigation) {
            // On each scanned string the camera reader is closed, its result cleared again so it
            // is not redelivered, and the text placed into the id field.
            navigator.openCameraReader(owner = this@CustomSubjectDialog, observer = Observer<String> {
                navigator.back()
                DialogHelper.clearResult(
                    this@CustomSubjectDialog, CameraReaderDialog.getTag()
                )
                requireView().findViewById<RightButtonTextInputEditText>(
                    ViewIds.medicalRegisterNumberTextInputEditText
                ).setText(it)
            })
        }
    }

    /**
     * Runs once for the arguments bundle and once for the saved-state bundle, in that order.
     * Values from a saved state therefore override the arguments.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let { bundle ->
            medicalMode = bundle.getBoolean("medicalMode")
            qrCodeEnabled = bundle.getBoolean("qrCodeEnabled", false)
            // A subject that fails validateSubject is treated like a missing one: no field is
            // touched and lastSubject keeps its previous value.
            bundle.getParcelable<Subject>("subject")
                ?.let(::validateSubject)?.let { subject ->
                    lastSubject = subject
                    // Only a subject with an empty alternativeId fills the form. A subject with
                    // any alternativeId clears name, id and birth instead.
                    if (subject.alternativeId.isEmpty()) {
                        val name = subject.name
                        requireView().findViewById<TextInputLayout?>(
                            ViewIds.nameTextInputLayout
                        )?.let { view ->
                            TextFieldHelper.setText(
                                view,
                                name
                            )
                        }
                        // The id is stripped of "GC" because the prefix field already shows it.
                        // The prefix is set in LayoutListener before this runs, so "GC1234" is
                        // written as "1234".
                        val id = subject.unprefixedVisitorId()
                        requireView().findViewById<TextInputLayout?>(
                            ViewIds.medicalRegisterNumberTextInputLayout
                        )?.let { view ->
                            TextFieldHelper.setText(
                                view,
                                id
                            )
                        }
                        if (medicalMode) {
                            val birthDate = subject.birth
                            requireView().findViewById<TextInputLayout>(
                                ViewIds.birthTextInputLayout
                            ).let { view ->
                                TextFieldHelper.setText(
                                    view,
                                    birthDate
                                )
                            }
                        }
                    } else {
                        requireView().findViewById<TextInputLayout?>(
                            ViewIds.nameTextInputLayout
                        )?.let { view -> TextFieldHelper.setText(view, "") }
                        requireView().findViewById<TextInputLayout?>(
                            ViewIds.medicalRegisterNumberTextInputLayout
                        )?.let { view -> TextFieldHelper.setText(view, "") }
                        if (medicalMode) {
                            requireView().findViewById<TextInputLayout>(
                                ViewIds.birthTextInputLayout
                            ).let { view -> TextFieldHelper.setText(view, "") }
                        }
                    }
                }
            // Removing the key means a later restore from this same bundle object, such as the
            // arguments after recreation, does not refill the fields from it.
            bundle.remove("subject")
        }
    }

    /**
     * Suggestions here are matched by full name. Picking one fills all three fields, birth
     * included even when it is hidden, and updates the name counter to the picked name's length.
     */
    private fun setupNameAutoComplete() {
        val adapter = RememberSubjectAdapter(
            requireContext(), R.id.title,
            SubjectType.FULL_NAME, this
        )
        requireView().findViewById<InstantAutoCompleteTextView>(
            ViewIds.nameTextInputEditText
        ).setAdapter(adapter)
        requireView().findViewById<InstantAutoCompleteTextView>(
            ViewIds.nameTextInputEditText
        ).setOnItemClickListener { adapterView: AdapterView<*>, _, position, _ ->
            val itemAdapter = adapterView.adapter
            run {
                // Any adapter other than RememberSubjectAdapter yields null, so the selection is
                // ignored.
                val adapter = if (itemAdapter is RememberSubjectAdapter) itemAdapter else null
                adapter?.getItem(position)?.subject
            }?.let { selectedSubject ->
                requireView().findViewById<TextInputLayout>(
                    ViewIds.nameTextInputLayout
                ).let { view ->
                    TextFieldHelper.setText(
                        view,
                        selectedSubject.name
                    )
                }
                requireView().findViewById<TextInputLayout>(
                    ViewIds.medicalRegisterNumberTextInputLayout
                ).let { view ->
                    TextFieldHelper.setText(
                        view,
                        selectedSubject.unprefixedVisitorId()
                    )
                }
                requireView().findViewById<TextInputLayout>(
                    ViewIds.birthTextInputLayout
                ).let { view ->
                    TextFieldHelper.setText(
                        view,
                        selectedSubject.birth
                    )
                }
                requireView().findViewById<TextInputLayout>(
                    ViewIds.nameTextInputLayout
                ).let { view ->
                    TextFieldHelper.setLengthCounter(
                        view,
                        selectedSubject.name.length
                    )
                }
            }
        }
    }

    /**
     * The same fill-on-pick behaviour as the name field, matched by visitor id. Here the length
     * counter goes on the id field and uses the unprefixed length, so "GC1234" counts as 4.
     */
    private fun setupMedicalNumberAutoComplete() {
        val adapter = RememberSubjectAdapter(
            requireContext(),
            R.id.title,
            SubjectType.VID,
            this
        )
        requireView().findViewById<RightButtonTextInputEditText>(
            ViewIds.medicalRegisterNumberTextInputEditText
        )
            .setAdapter(adapter)
        requireView().findViewById<RightButtonTextInputEditText>(
            ViewIds.medicalRegisterNumberTextInputEditText
        )
            .setOnItemClickListener { adapterView: AdapterView<*>, _, position, _ ->
                val itemAdapter = adapterView.adapter
                run {
                    val adapter = if (itemAdapter is RememberSubjectAdapter) itemAdapter else null
                    adapter?.getItem(position)?.subject
                }?.let { selectedSubject ->
                    requireView().findViewById<TextInputLayout>(
                        ViewIds.nameTextInputLayout
                    ).let { view ->
                        TextFieldHelper.setText(
                            view,
                            selectedSubject.name
                        )
                    }
                    requireView().findViewById<TextInputLayout>(
                        ViewIds.medicalRegisterNumberTextInputLayout
                    ).let { view ->
                        TextFieldHelper.setText(
                            view,
                            selectedSubject.unprefixedVisitorId()
                        )
                    }
                    requireView().findViewById<TextInputLayout>(
                        ViewIds.birthTextInputLayout
                    ).let { view ->
                        TextFieldHelper.setText(
                            view,
                            selectedSubject.birth
                        )
                    }
                    requireView().findViewById<TextInputLayout>(
                        ViewIds.medicalRegisterNumberTextInputLayout
                    ).let { view ->
                        TextFieldHelper.setLengthCounter(
                            view,
                            selectedSubject.unprefixedVisitorId().length
                        )
                    }
                }
            }
    }

    // The id field shows "GC" itself through setPrefix, so a saved or remembered "GC1234" is put in
    // as "1234".
    private fun Subject.unprefixedVisitorId(): String =
        if (arrayOf(Product.GALWAY_CLINIC).map { it.flavor }.contains("cappagh")) visitorId.removePrefix("GC") else visitorId

    /**
     * The same instance is returned when valid. For example, a 101-character name returns null and
     * restoreState skips the whole subject.
     */
    private fun validateSubject(subject: Subject): Subject? = with(subject) {
        // Every field must fit the 100-character length filter, or the whole subject is dropped and
        // no field is filled from the bundle.
        if (name.length <= 100 && alternativeId.length <= 100 && visitorId.length <= 100 && birth.length <= 100) {
            this
        } else null
    }

    /**
     * Runs after the fade-in. It counts a field as filled when its text is non-empty and picks
     * where focus and the keyboard go. Birth is only considered in medical mode.
     */
    private fun focusFirstEmptyField() {
        val editFields = if (medicalMode) {
            listOfNotNull(
                requireView().findViewById<TextInputLayout>(ViewIds.nameTextInputLayout).editText,
                requireView().findViewById<TextInputLayout>(
                    ViewIds.medicalRegisterNumberTextInputLayout
                ).editText,
                requireView().findViewById<TextInputLayout>(ViewIds.birthTextInputLayout).editText,
            )
        } else {
            listOfNotNull(
                requireView().findViewById<TextInputLayout>(
                    ViewIds.nameTextInputLayout
                ).editText,
                requireView().findViewById<TextInputLayout>(
                    ViewIds.medicalRegisterNumberTextInputLayout
                ).editText
            )
        }

        // Get the number of filled fields
        val filledFields = editFields.count { it.text?.isNotEmpty() == true }

        // Skip focus if remember subjects is enabled and at least one field is filled
        if (rememberSubjectsEnabled && filledFields > 0) {
            // With remembering on and something already filled, focus is left alone so that no
            // autocomplete popup or keyboard appears over prefilled data.
            return
        }

        // If at least one field is filled, focus on the first empty one
        if (filledFields > 0) {
            // With name "Ann" and the id and birth empty, the id field is focused. If every field
            // is filled and remembering is off, nothing matches and no focus is requested.
            editFields.firstOrNull { it.text?.isEmpty() == true }?.also { focusedField ->
                focusedField.requestFocus()
                // SHOW_IMPLICIT asks for the keyboard without forcing it. A null context or a
                // missing service simply skips it.
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as?
                        InputMethodManager
                imm?.showSoftInput(focusedField, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            // If no field is filled, focus on the first field
            editFields.firstOrNull()
                ?.also { focusedField ->
                    focusedField.requestFocus()
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as?
                            InputMethodManager
                    imm?.showSoftInput(focusedField, InputMethodManager.SHOW_IMPLICIT)
                }
        }
    }

    companion object {
        /**
         * A single string serves as dialog tag, result key and class name, so results posted with
         * setResultValue(className, ...) are read back under resultKey().
         */
        private val className: String = CustomSubjectDialog::class.java.getName()
        fun getTag(): String = className
        fun resultKey(): String = className
        fun getDialogClassName(): String = className

        /**
         * Serializable so the action can be stored as a dialog result. SubmitAction is the only
         * case, carrying the subject built in submitSubject.
         */
        sealed class Action : Serializable {
            class SubmitAction(val subject: Subject) : Action()

        }
    }

    class DismissClickListener(
        private val view: View,
        private val dialog: CustomSubjectDialog
    ) : View.OnClickListener {
        /**
         * The keyboard is hidden for the view that was tapped, then the dialog runs its usual
         * fade-out and back navigation.
         */
        override fun onClick(v: View) {
            KeyboardUtils.hideKeyboard(dialog, view)
            dialog.hideWithAnimation()
        }
    }

    /**
     * Performs all deferred setup after the first layout pass. It holds the fragment twice, as
     * BaseDialog and as CustomSubjectDialog, and checks isAdded on each before using it.
     */
    class LayoutListener(
        private val fragment: BaseDialog,
        private val cardView: View,
        private val dialog: CustomSubjectDialog,
        private val view: View,
        private val savedInstanceState: Bundle?
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("ObsoleteSdkInt")
        override fun onGlobalLayout() {
            // If the fragment has gone, the listener returns early and stays registered. Setup
            // then never runs for that view.
            if (!fragment.isAdded) {
                return
            }
            // The listener removes itself right away so the setup runs only once; later layouts,
            // such as keyboard resizes, would otherwise repeat the restore and the fade-in.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cardView.viewTreeObserver.removeGlobalOnLayoutListener(this)
            } else {
                cardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
            if (dialog.isAdded) {
                // The "GC" prefix is set before restoreState so that restored and autocompleted
                // ids, which are stored without it, are shown with the prefix in front.
                if (arrayOf(Product.GALWAY_CLINIC).map { it.flavor }.contains("cappagh")) {
                    view.findViewById<PrefixTextInputEditText?>(
                        R.id.medicalRegisterNumberTextInputEditText
                    )?.setPrefix("GC")
                }
                dialog.animateView(
                    dialog.requireView().findViewById<FrameLayout>(ViewIds.container), true
                )
                // Arguments are applied first and the saved state second, so state saved across
                // recreation wins. A null savedInstanceState is dropped by listOfNotNull.
                for (bundle in listOfNotNull(dialog.arguments, savedInstanceState)) {
                    dialog.restoreState(bundle)
                }
                // These must follow restoreState, because qrCodeEnabled comes from the bundles,
                // and autocomplete depends on rememberSubjectsEnabled set in onViewCreated.
                dialog.setupQrCodeButton()
                dialog.setupAutoCompleteFields()
                // medicalMode, now restored, decides whether birth is shown and which hint strings
                // the name and id fields use.
                if (dialog.medicalMode) {
                    dialog.requireView().findViewById<TextInputLayout>(
                        ViewIds.birthTextInputLayout
                    ).setVisibility(View.VISIBLE)
                    dialog.requireView().findViewById<TextInputLayout>(
                        ViewIds.nameTextInputLayout
                    ).setHint(
                        dialog.resources.getString(R.string.name_patient)
                    )
                    dialog.requireView().findViewById<TextInputLayout>(
                        ViewIds.medicalRegisterNumberTextInputLayout
                    ).setHint(
                        dialog.resources.getString(R.string.subject_id)
                    )
                } else {
                    dialog.requireView().findViewById<TextInputLayout>(
                        ViewIds.birthTextInputLayout
                    ).setVisibility(
                        View.GONE
                    )
                    dialog.requireView().findViewById<TextInputLayout>(
                        ViewIds.nameTextInputLayout
                    ).setHint(
                        dialog.resources.getString(R.string.name_patient_legal)
                    )
                    dialog.requireView().findViewById<TextInputLayout>(
                        ViewIds.medicalRegisterNumberTextInputLayout
                    ).setHint(
                        dialog.resources.getString(R.string.subject_id_legal)
                    )
                }
                // Each field is capped at 100 characters, the same limit validateSubject checks.
                // The filter is added to any existing filters rather than replacing them.
                val filter = InputFilter.LengthFilter(100)
                dialog.requireView().findViewById<InstantAutoCompleteTextView>(
                    ViewIds.nameTextInputEditText
                ).filters += filter
                // Under the flavor check, the id field is looked up as a prefix field from the
                // passed view. Otherwise it is looked up as a right-button field.
                if (arrayOf(Product.GALWAY_CLINIC).map { it.flavor }.contains("cappagh")) {
                    view.findViewById<PrefixTextInputEditText?>(
                        R.id.medicalRegisterNumberTextInputEditText
                    )?.let { it.filters += filter }
                } else {
                    dialog.requireView().findViewById<RightButtonTextInputEditText>(
                        ViewIds.medicalRegisterNumberTextInputEditText
                    ).filters += filter
                }
                dialog.requireView().findViewById<TextInputEditText>(
                    ViewIds.birthTextInputEditText
                ).filters += filter
                // The card starts fully transparent and fades to 1 over 300 ms with deceleration.
                // hideWithAnimation later resets alpha to 1 before fading out.
                dialog.requireView().findViewById<ConstraintLayout>(
                    ViewIds.innerContainer
                ).setAlpha(
                    0f
                )
                val animatorCardView = ViewCompat.animate(
                    dialog.requireView().findViewById<ConstraintLayout>(ViewIds.innerContainer)
                )
                animatorCardView.withLayer()
                animatorCardView.alpha(1f)
                animatorCardView.setDuration(300L)
                animatorCardView.setInterpolator(DecelerateInterpolator())
                // Click listeners and initial focus wait for the fade to end and for the dialog to
                // still be attached. Before that, taps on the form do nothing.
                animatorCardView.setListener({
                    if (dialog.isAdded) {
                        dialog.setupClickListeners()
                        dialog.focusFirstEmptyField()
                    }
                })
                animatorCardView.start()
                // Done on the birth keyboard only hides the keyboard and consumes the action. Any
                // other action returns false and is handled by default.
                dialog.requireView().findViewById<TextInputEditText>(ViewIds.birthTextInputEditText)
                    .setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
                        return@OnEditorActionListener when (actionId) {
                            EditorInfo.IME_ACTION_DONE -> {
                                KeyboardUtils.hideKeyboard(dialog, v)
                                true
                            }

                            else -> false
                        }
                    })
            }
        }
    }
}
