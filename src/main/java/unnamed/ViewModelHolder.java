/*
 * Dialog fragment whose view holds six chips and a title, with dependency injection tied to its
 * lifecycle. On attach it wraps the context once and requests its generated component once; the
 * same wrapper backs the layout inflater, so inflated views see it. onCreateDialog inflates and
 * binds the layout, fills the title from the DISPLAY_NAME argument, launches a collector in the
 * lifecycle scope, and puts the view in a dialog with an OK button. The view model is created
 * lazily through ViewModelLazy, and the binding lives only until onDestroyView.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider.Factory;

import com.google.android.material.chip.Chip;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public final class ViewModelHolder extends BaseDialogFragment implements GeneratedComponentHolder {
    /**
     * Set once the superclass context has a base context; while it is true, getContext keeps
     * returning the wrapper even after the superclass context is gone.
     */
    public boolean contextCreated = false;
    /**
     * Created once by initContextOnce and handed out by getContext in place of the superclass
     * context.
     */
    public InjectingContextWrapper componentContext;
    /**
     * Volatile so that the unlocked first check in generatedComponent sees a fully built manager
     * published by another thread.
     */
    public volatile ComponentManager componentManager;
    public final Object componentLock = new Object();
    /**
     * Stops the component from being requested twice when both onAttach overloads run.
     */
    public boolean injected = false;
    public final ViewModelLazy viewModelLazy;
    /**
     * Null outside the span from onCreateDialog to onDestroyView.
     */
    public ImageMetadataDetailsBinding binding;

    public ViewModelHolder() {
        OwnerLambda ownerLambda = new OwnerLambda(2, this);

        // Both producers read this one lazy, so the owner is resolved only once; NONE mode does no
        // locking, so the lazy must be used from a single thread.
        Lazy lazy = CoroutineBuilders.lazy(LazyThreadSafetyMode.NONE, new OwnerLambda(3, ownerLambda));
        KClass kClass = Reflection.getOrCreateKotlinClass(ViewModelState.class);

        StoreLambda storeProducer = new StoreLambda(lazy, 0);
        StoreLambda extrasProducer = new StoreLambda(lazy, 1);
        this.viewModelLazy = new ViewModelLazy(kClass, storeProducer, new CreationLambda(this, lazy, 0),
                extrasProducer);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // The clone carries a wrapper built from the inflater and this fragment, so views inflated
        // through it get the injecting context.
        return inflater.cloneInContext(new InjectingContextWrapper(inflater, this));
    }

    @Override
    public final Dialog onCreateDialog() {
        // Reuses the inflater cached in the superclass field, and computes and caches it on first
        // use.
        LayoutInflater inflater = layoutInflater;
        if (inflater == null) {
            inflater = this.onGetLayoutInflater(null);
            layoutInflater = inflater;
        }

        View view = inflater.inflate(com.calmezo.tom.exiferaser.R.layout.fragment_image_metadata_details, null, false);
        // Each lookup stores its ID in id before searching, so on a miss the error below names the
        // view that was absent.
        int id = com.calmezo.tom.exiferaser.R.id.exif;
        View child = ViewBindingUtils.findChildViewById(view, id);

        if (child != null) {
            Chip exifChip = (Chip) child;
            id = com.calmezo.tom.exiferaser.R.id.extended_xmp;
            child = ViewBindingUtils.findChildViewById(view, id);
            if (child != null) {
                Chip extendedXmpChip = (Chip) child;
                id = com.calmezo.tom.exiferaser.R.id.extension;
                child = ViewBindingUtils.findChildViewById(view, id);
                if (child != null) {
                    Chip extensionChip = (Chip) child;
                    id = com.calmezo.tom.exiferaser.R.id.iccp;
                    child = ViewBindingUtils.findChildViewById(view, id);

                    if (child != null) {
                        Chip iccpChip = (Chip) child;
                        id = com.calmezo.tom.exiferaser.R.id.photoshop;
                        child = ViewBindingUtils.findChildViewById(view, id);

                        if (child != null) {
                            Chip photoshopChip = (Chip) child;
                            id = com.calmezo.tom.exiferaser.R.id.title;
                            child = ViewBindingUtils.findChildViewById(view, id);

                            if (child != null) {
                                MaterialTextView titleView = (MaterialTextView) child;
                                id = com.calmezo.tom.exiferaser.R.id.xmp;
                                child = ViewBindingUtils.findChildViewById(view, id);

                                if (child != null) {
                                    this.binding = new ImageMetadataDetailsBinding((LinearLayout) view, exifChip,
                                            extendedXmpChip, extensionChip, iccpChip, photoshopChip, titleView,
                                            (Chip) child);
                                    BaseBundle args = getArguments();
                                    String text;

                                    if (args != null) {
                                        // Missing arguments and a missing key both end up as an
                                        // empty title.
                                        text = args.getString(MigrationKt.DISPLAY_NAME);
                                    } else {
                                        text = null;
                                    }

                                    if (text == null) {
                                        text = "";
                                    }

                                    // An empty name hides the title rather than showing a blank
                                    // line.
                                    if (text.length() == 0) {
                                        this.binding.title.setVisibility(View.GONE);
                                    } else {
                                        this.binding.title.setText(text);
                                    }

                                    CollectorJob collectorJob = new CollectorJob(this, null, 1);

                                    // The collector runs in the fragment's lifecycle scope, so it
                                    // is cancelled when that scope ends.
                                    CoroutineBuilders.launch(SuspendKt.getLifecycleScope(this), null,
                                            collectorJob, 3);

                                    DialogBuilder dialogBuilder = new DialogBuilder(this.requireContext());
                                    DialogParams params = dialogBuilder.params;
                                    params.view = this.binding.root;
                                    params.positiveButtonText = params.context.getText(android.R.string.ok);
                                    // The OK button is given no listener.
                                    params.positiveButtonListener = null;

                                    Dialog dialog = dialogBuilder.create();
                                    dialog.setOnShowListener(new DialogShowListener(this, 1));

                                    return dialog;
                                }
                            }
                        }
                    }
                }
            }
        }

        Errors.nullPointer("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        return null;
    }

    public final void initContextOnce() {
        // Runs only while componentContext is null, so later calls keep the first wrapper.
        if (this.componentContext == null) {
            Context context = super.getContext();
            this.componentContext = new InjectingContextWrapper(context, this);
            this.contextCreated = BooleanUtils.hasBaseContext(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops two threads from both creating one.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new ComponentManager(this);
                }
            }
        }

        return this.componentManager.generatedComponent();
    }

    @Override
    public final Factory getDefaultViewModelProviderFactory() {
        Factory defaultFactory = super.getDefaultViewModelProviderFactory();
        // Wraps the superclass's default factory instead of replacing it.
        return MigrationKt.createHiltFactory(this, defaultFactory);
    }

    @Override
    public final Context getContext() {
        // Before attachment, if no context was ever created, reports no context, as a detached
        // fragment would.
        if (super.getContext() == null && !this.contextCreated) {
            return null;
        }
        this.initContextOnce();
        return this.componentContext;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        InjectingContextWrapper context = this.componentContext;
        // Fails if a wrapper from an earlier attach points at a different activity, since that
        // wrapper would still hold the old one.
        ViewBindingUtils.checkState(context == null || ComponentManager.unwrap(context) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

        this.initContextOnce();
        if (!this.injected) {
            this.injected = true;
            // Builds the component on the first attach and checks that it is a FragmentComponent;
            // the result is not kept.
            Objects.requireNonNull((FragmentComponent) this.generatedComponent());
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Does the same once-only setup as the activity overload.
        this.initContextOnce();
        if (!this.injected) {
            this.injected = true;
            Objects.requireNonNull((FragmentComponent) this.generatedComponent());
        }
    }
}
