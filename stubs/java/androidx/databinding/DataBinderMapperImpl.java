// Stands in for the DataBinderMapperImpl the data-binding compiler generates: layout x_y_z is bound by com.calnelio.gtoaccess.databinding.XYZBindingImpl.
package androidx.databinding;

import android.view.View;

class DataBinderMapperImpl {
    private static final String BINDING_PACKAGE = "com.calnelio.gtoaccess.databinding.";

    /**
     * Finds the binding class by reflection from the layout name and never checks the root's tag,
     * which the generated mapper checks, throwing on a mismatch.
     */
    static ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        StringBuilder name = new StringBuilder(BINDING_PACKAGE);
        for (String word : view.getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        try {
            return (ViewDataBinding) Class.forName(name.append("BindingImpl").toString())
                    .getConstructor(DataBindingComponent.class, View.class).newInstance(component, view);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The layout id from a root tag "layout/<name>_0", or 0. */
    static int getLayoutId(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String) || !((String) tag).startsWith("layout/") || !((String) tag).endsWith("_0")) {
            return 0;
        }
        String name = ((String) tag).substring(7, ((String) tag).length() - 2);
        return root.getResources().getIdentifier(name, "layout", root.getContext().getPackageName());
    }
}
