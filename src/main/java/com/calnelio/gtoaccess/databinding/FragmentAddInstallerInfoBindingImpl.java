/*
 * Connects the fragment_add_installer_info views to their binding fields and passes rebinds on to
 * the embedded header. Static tables give each view a slot in a 10-entry array: slot 0 is the
 * root, slot 1 is the included header, and slots 2 to 9 are views looked up by id. The constructor
 * maps the tree once, hands the slots to the superclass, and marks everything dirty. The dirty
 * flags then track changes to the header, and executeBindings clears them and rebinds the header.
 */
package com.calnelio.gtoaccess.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.textfield.TextInputLayout;
import com.gtoaccess.entrematic.R;

public class FragmentAddInstallerInfoBindingImpl extends FragmentAddInstallerInfoBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Ten slots cover the root, the header and the eight views with ids.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        // The include sits under slot 0 and fills slot 1 with a binding of header_installer_info.
        sIncludes.setIncludes(
            0, new String[] {"header_installer_info"}, new int[] {1}, new int[] {R.layout.header_installer_info});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.sv_scroll_view, 2);
        sViewsWithIds.put(R.id.txt_installer_name, 3);
        sViewsWithIds.put(R.id.txt_phone, 4);
        sViewsWithIds.put(R.id.ti_email, 5);
        sViewsWithIds.put(R.id.txt_email, 6);
        sViewsWithIds.put(R.id.txt_model, 7);
        sViewsWithIds.put(R.id.ll_error, 8);
        sViewsWithIds.put(R.id.lbl_error, 9);
    }
    @NonNull
    private final LinearLayout mboundView0;

    public FragmentAddInstallerInfoBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Walks the view tree once and fills the slots that the private constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentAddInstallerInfoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves observer slot 0 for the header binding.
        super(bindingComponent, root, 1
            , (HeaderInstallerInfoBinding) bindings[1]
            , (TextView) bindings[9]
            , (LinearLayout) bindings[8]
            , (ScrollView) bindings[2]
            , (TextInputLayout) bindings[5]
            , (AppCompatEditText) bindings[6]
            , (AppCompatEditText) bindings[3]
            , (AppCompatEditText) bindings[7]
            , (AppCompatEditText) bindings[4]
            );
        // Makes this binding the owner of the header, so header changes reach onFieldChange.
        setContainedBinding(this.header);
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's tag so that it does not remain in the view afterwards.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 0x2, the bit for the whole binding, and then marks the header dirty as
                // well.
                mDirtyFlags = 0x2L;
        }
        header.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work in either this binding or the header counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (header.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // This binding holds no variables, so the value is ignored and every id is reported as
        // accepted.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Local field 0 is the header binding registered by setContainedBinding.
            case 0 :
                return onHeaderChanged((HeaderInstallerInfoBinding) object, fieldId);
        }
        return false;
    }
    private boolean onHeaderChanged(HeaderInstallerInfoBinding Header, int fieldId) {
        // 0 means any field of the included binding changed
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The header gets the same lifecycle owner, so both bindings follow one lifecycle.
        header.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The flags are cleared before the header rebinds, so a change that arrives during the
            // rebind marks the binding dirty again.
            mDirtyFlags = 0;
        }
        executeBindingsOn(header);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): header
        flag 1 (0x2L): null
    flag mapping end*/
}
