package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

/** Stand-in for androidx.viewbinding.ViewBinding (not served by the registries here): the binding's root view. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
